/*
 * Shows a pull-to-refresh list of documents and opens or downloads the one the user taps. The
 * activity is the View half of DocumentsContract. onCreate builds the list, creates
 * DocumentsPresenter, which hands itself back through setListener, and asks it to fetch. Results
 * come back on the main thread through showDocuments or showErrorLoadingDocuments. Row taps go
 * from DocumentsAdapter to the presenter, which calls openDocument or downloadDocument here. The
 * presenter field is set only by setListener, so it is null before the presenter is built and
 * after onDestroy.
 */
package io.zalderel.droid.beacon.ui.documents;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show the list of documents.
 */
public class DocumentsActivity extends BaseActivity implements DocumentsContract.View {

    @BindView(R.id.refresh_layout)
    protected SwipeRefreshLayout refreshLayout;
    @BindView(R.id.documents_recycler)
    protected RecyclerView recyclerView;
    @BindView(R.id.progress_view)
    protected View progressView;
    @BindView(R.id.message_text)
    protected TextView messageView;

    private DocumentsContract.Listener presenter;
    private DocumentsAdapter documentsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        setTitle(R.string.documents_title);
        ButterKnife.bind(this);

        // This must run before the presenter is built. The DocumentsPresenter constructor calls
        // setListener, which sets the listener on documentsAdapter and would find the adapter null
        // otherwise. Until then the adapter holds a null listener.
        initRecyclerView();
        // The method reference reads the presenter field on each swipe, so it uses whichever
        // listener setListener stored last.
        refreshLayout.setOnRefreshListener(this::refresh);

        presenter = new DocumentsPresenter(this);
        // First load; showDocuments later hides the progress view and stops any refresh spinner.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish detaches the presenter through setListener(null), which clears both this
        // activity's presenter field and the adapter's listener, and it cancels any fetch still
        // running.
        presenter.finish();
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(
            this, RecyclerView.VERTICAL, false));
        documentsAdapter = new DocumentsAdapter(this, presenter, new ArrayList<>());
        recyclerView.setAdapter(documentsAdapter);
    }

    private void refresh() {
        presenter.fetchDocuments();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, DocumentsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void showDocuments(List<Document> documentList) {
        refreshLayout.setRefreshing(false);
        progressView.setVisibility(View.GONE);
        // The adapter copies the entries into its own list and does not keep the caller's list.
        documentsAdapter.updateItems(documentList);

        // An empty result still counts as a successful load; the message view then shows in place
        // of the blank list.
        if (documentList.isEmpty()) {
            messageView.setText(R.string.empty_documents_list);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

    }

    @Override
    public void showErrorLoadingDocuments(Throwable throwable) {
        // This reuses the empty-list path to stop the spinners and show the empty message. It then
        // swaps in the network message when Utils.isConnected reports no connection, so any other
        // failure reads as an empty list.
        showDocuments(new ArrayList<>());
        if (!Utils.isConnected(this)) {
            messageView.setText(R.string.errors_network_connection);
        }
    }

    @Override
    public void setListener(DocumentsContract.Listener listener) {
        // The presenter's constructor calls this with itself, and finish calls it with null. The
        // adapter gets the same listener, so row taps follow it.
        this.presenter = listener;
        documentsAdapter.setListener(listener);
    }

    @Override
    public void openDocument(Document document) {
        Uri tappedUri = getUrl(document);
        Intent openIntent = new Intent(Intent.ACTION_VIEW, tappedUri);

        // If no installed app handles ACTION_VIEW for this URI, the document is downloaded
        // instead.
        try {
            startActivity(openIntent);
        } catch (ActivityNotFoundException exception) {
            downloadDocument(document);
        }
    }

    @Override
    public void downloadDocument(Document document) {
        startDownload(document);
    }

    private void startDownload(Document document) {
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The notification stays visible during the download and after it completes, and it is
        // titled with the document name.
        DownloadManager.Request request = new DownloadManager.Request(getUrl(document))
                .setTitle(document.name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // enqueue returns at once and DownloadManager runs the transfer outside this activity, so
        // the toast only confirms that the request was queued.
        manager.enqueue(request);

        Toast.makeText(this, R.string.documents_download_started, Toast.LENGTH_SHORT).show();
    }

    private Uri getUrl(Document document) {
        Uri url = Uri.parse(document.link);
        // A link with no scheme gets "http" added before it is opened or downloaded, and "//" too
        // when it starts with its host.
        if (url.getScheme() == null) {
            url = Uri.parse((url.getAuthority() == null ? "http://" : "http:") + document.link);
        }
        return url;
    }
}
