/*
 * Loads the document list in the background and relays row taps back to the view. The constructor
 * registers itself with the view, and fetchDocuments keeps at most one load subscription. finish
 * detaches from the view and cancels that load.
 */
package io.zalderel.droid.beacon.ui.documents;

import io.zalderel.droid.beacon.domain.other.FetchDocumentsUseCase;
import io.zalderel.droid.beacon.entities.Document;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles all the data for the documents view.
 */
public class DocumentsPresenter implements DocumentsContract.Listener {

    private final DocumentsContract.View view;
    private Subscription loadDocumentsSubscription;

    @Override
    public void init() {
        // no op
    }


    DocumentsPresenter(DocumentsContract.View view) {
        this.view = view;
        this.view.setListener(this);
    }

    @Override
    public void openDocument(Document document) {
        view.openDocument(document);
    }

    @Override
    public void downloadDocument(Document document) {
        view.downloadDocument(document);
    }

    @Override
    public void fetchDocuments() {
        if(loadDocumentsSubscription!=null){
            loadDocumentsSubscription.unsubscribe();
        }

        // The previous load is cancelled above, so after repeated refreshes only the newest result
        // reaches the view. Work runs on the io scheduler and results arrive on the main thread,
        // where showDocuments or showErrorLoadingDocuments can touch views.
        loadDocumentsSubscription= new FetchDocumentsUseCase().execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(view::showDocuments, view::showErrorLoadingDocuments);
    }

    @Override
    public void finish() {
        // Clears the view's presenter and the adapter's listener before cancelling the load.
        view.setListener(null);
        if(loadDocumentsSubscription!=null && !loadDocumentsSubscription.isUnsubscribed()){
            loadDocumentsSubscription.unsubscribe();
        }
    }
}
