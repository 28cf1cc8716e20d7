/*
 * Pairs the documents screen with its presenter. View, implemented by DocumentsActivity, displays
 * results and acts on documents. Listener, implemented by DocumentsPresenter, receives user
 * actions.
 */
package io.zalderel.droid.beacon.ui.documents;

import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.entities.Document;

import java.util.List;

/**
 * Represents the contract for the documents view.
 */

public class DocumentsContract {

    interface View {
        void setListener(DocumentsContract.Listener listener);

        void showDocuments(List<Document> documentList);

        void showErrorLoadingDocuments(Throwable throwable);

        void openDocument(Document document);

        void downloadDocument(Document document);
    }

    /**
     * openDocument and downloadDocument mirror the View methods; the presenter forwards each tap
     * back to the view.
     */
    interface Listener extends Presenter {
        void openDocument(Document document);

        void downloadDocument(Document document);

        void fetchDocuments();
    }
}
