/*
 * Robolectric tests for the documents screen, opened from the home menu or directly. The list
 * comes from the backend, and a tap starts an ACTION_VIEW on the document's link under the
 * dashboard URL. When no activity can handle the link, the tap queues a DownloadManager request
 * and shows a toast instead. A link without a scheme is opened over http, and with the server down
 * the screen shows a connection message and no rows. The documents helper opens the screen and
 * asserts the two expected names before a test goes on.
 */
package io.zalderel.droid.beacon.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.entities.Document;
import io.zalderel.droid.beacon.ui.documents.DocumentsActivity;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class DocumentsTest extends ChatHarness {

    /** The rows as the screen binds them. */
    private static List<View> rows(DocumentsActivity documents) {
        RecyclerView list = documents.findViewById(R.id.documents_recycler);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> out = new ArrayList<>();
        // Unlike shown in ConversationTest, this loop reads every adapter position.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(holder.itemView);
        }
        return out;
    }

    private static List<String> names(DocumentsActivity documents) {
        List<String> out = new ArrayList<>();
        for (View row : rows(documents)) out.add(text(row.findViewById(R.id.text)));
        return out;
    }

    private String link(String file) {
        // Expected links are the backend's dashboard URL followed by "documents/" and the file
        // name.
        return backend.dashboardUrl() + "documents/" + file;
    }

    private DocumentsActivity documents() {
        DocumentsActivity documents = open(DocumentsActivity.class, new Intent(app, DocumentsActivity.class));
        waitUntil(() -> names(documents).size() == 2);
        assertEquals(Arrays.asList("Field safety handbook", "London evacuation plan"), names(documents));
        return documents;
    }

    @Test
    public void theMenuListsTheDocumentsAndATapOpensTheLink() {
        signIn();
        HomeActivity home = open(HomeActivity.class, HomeActivity.getIntent(app, 0));
        shadowOf(home).clickMenuItem(R.id.action_documents);
        // startedNext checks that the menu started the documents screen, and documents() then
        // opens a fresh instance to inspect.
        startedNext(home, DocumentsActivity.class);
        DocumentsActivity documents = documents();
        // Row 1 is the second name in the asserted list.
        rows(documents).get(1).performClick();
        Intent view = shadowOf(documents).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link("london-evacuation-plan.pdf"), view.getDataString());
    }

    @Test
    public void withNothingToViewItTheDocumentIsDownloaded() {
        signIn();
        DocumentsActivity documents = documents();
        // Once checkActivities is on, Robolectric only resolves intents to activities that are
        // registered, so the view intent finds no handler and the screen falls back to
        // downloading.
        shadowOf(app).checkActivities(true);
        rows(documents).get(0).performClick();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(link("field-safety-handbook.pdf"), shadowOf(request).getUri().toString());
        assertEquals("Field safety handbook", shadowOf(request).getTitle().toString());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkWithoutSchemeOpensOverHttp() {
        signIn();
        DocumentsActivity documents = documents();
        Document document = new Document();
        document.name = "Shelter map";
        document.link = "maps.example.org/shelters.pdf";
        // openDocument is called directly with a document that is not in the list, to test the
        // link handling on its own.
        documents.openDocument(document);
        assertEquals("http://maps.example.org/shelters.pdf", shadowOf(documents).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineTheScreenSaysItCouldNotConnect() {
        signIn();
        goOffline();
        DocumentsActivity documents = open(DocumentsActivity.class, new Intent(app, DocumentsActivity.class));
        // The poll checks both visibility and text, because the view may exist before the error
        // text is set.
        waitUntil(() -> documents.findViewById(R.id.message_text).getVisibility() == View.VISIBLE
                && "Could not connect. Please try again.".equals(text(documents.findViewById(R.id.message_text))));
        assertEquals(0, names(documents).size());
    }
}
