/*
 * Binds the title and download button of one document row to DocumentsAdapter.DocumentViewHolder,
 * and nulls them on unbind. ButterKnife.bind(this, itemView) in the holder's constructor creates
 * it, with the inflated card as the source.
 */
package io.zalderel.droid.beacon.ui.documents;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.zalderel.droid.beacon.R;

public class DocumentsAdapter$DocumentViewHolder_ViewBinding implements Unbinder {
  private DocumentsAdapter.DocumentViewHolder target;

  public DocumentsAdapter$DocumentViewHolder_ViewBinding(DocumentsAdapter.DocumentViewHolder target,
      View source) {
    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, R.id.text, "field 'titleView'", TextView.class);
    // Found as a plain View because the holder only sets a click listener on it; a missing id
    // throws.
    target.downloadButton = Utils.findRequiredView(source, R.id.download_button, "field 'downloadButton'");
  }

  @Override
  public void unbind() {
    DocumentsAdapter.DocumentViewHolder target = this.target;
    // A second unbind throws because the target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.downloadButton = null;
  }
}
