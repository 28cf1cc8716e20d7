/*
 * Fills the four @BindView fields of DocumentsActivity by looking up each id under a root view,
 * and nulls them again on unbind. ButterKnife.bind(this) in onCreate builds this class, so
 * setContentView has to run first or the lookups find nothing.
 */
package io.zalderel.droid.beacon.ui.documents;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.zalderel.droid.beacon.R;

public class DocumentsActivity_ViewBinding implements Unbinder {
  private DocumentsActivity target;

  public DocumentsActivity_ViewBinding(DocumentsActivity target) {
    // With no root given, the window's decor view is searched, which holds the content set by
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public DocumentsActivity_ViewBinding(DocumentsActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type; the quoted text names
    // the field in that error.
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.documents_recycler, "field 'recyclerView'", RecyclerView.class);
    target.progressView = Utils.findRequiredView(source, R.id.progress_view, "field 'progressView'");
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'messageView'", TextView.class);
  }

  @Override
  public void unbind() {
    DocumentsActivity target = this.target;
    // The target is cleared before the fields, so a second unbind throws here rather than running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.recyclerView = null;
    target.progressView = null;
    target.messageView = null;
  }
}
