/*
 * Tests sharing a map report outside the app by email and SMS through the share screen, and inside
 * the app as a chat message. It also covers the share screen's checks for recipients, connection
 * and link, and a contacts picker whose provider fails. Each flow chains screens by hand: a click
 * makes one activity record a started intent, and the test builds the next activity from that
 * intent. Picker results go back to the share screen through receiveResult. DeviceContacts is
 * registered under the contacts authority, so the picker reads its fixed rows.
 */
package io.zalderel.droid.beacon.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.entities.User;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;
import io.zalderel.droid.beacon.ui.conversation.create.CreateConversationActivity;
import io.zalderel.droid.beacon.ui.share.SelectRecipientActivity;
import io.zalderel.droid.beacon.ui.share.ShareActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;

public class ShareTest extends MapHarness {

    /**
     * Title of the report the tests find on the map and expect in share messages.
     */
    private static final String FLOOD = "Flood warning along the Thames";

    @Test
    public void sharesAReportOutsideByEmailAndSms() {
        openMapAt(51.4914, -0.114);
        chooseFromReportPopup(FLOOD, R.id.action_share_external);
        // Sharing outside is started for a result under REQUEST_SHARE, which Home later receives.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_SHARE, started.requestCode);
        // Built from Home's recorded intent, so it carries the report Home passed.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started.intent).setup().get();
        assertEquals(FLOOD, ((TextView) share.findViewById(R.id.share_message)).getText().toString());

        // A phone contact picked from the device's contacts, once the user allows reading them.
        ContentProviderController.of(new DeviceContacts(new String[]{"1", "Grace Hill", "+44 20 7946 0123", null},
                new String[]{"2", "Omar Ali", null, "omar@example.org"})).create(ContactsContract.AUTHORITY);
        // Opened while READ_CONTACTS is not yet granted, so the picker asks for it first.
        SelectRecipientActivity pick = pickRecipient(share);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(pick).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is stored on the app, then the picker's callback is called by hand with a
        // granted result.
        pick.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView contacts = pick.findViewById(R.id.share_recipient_list);
        // One row per DeviceContacts entry. Row 0 is the contact whose phone the SMS below goes
        // to.
        waitUntil(() -> contacts.getChildCount() == 2);
        contacts.getChildAt(0).performClick();
        returnRecipient(share, pick);
        // An email typed in.
        typeRecipient(share, "ops@example.org");
        // Two recipients: the picked contact and the typed email.
        assertEquals(2, ((RecyclerView) share.findViewById(R.id.share_recipients)).getAdapter().getItemCount());

        ((EditText) share.findViewById(R.id.share_comment)).setText("Avoid the embankment");
        share.findViewById(R.id.share_send).performClick();
        waitUntil(share::isFinishing);

        // Only the typed email reaches the server under to.other, so that list holds one entry.
        // The phone contact is sent an SMS instead.
        JsonObject sent = backend.received("share").get(0);
        assertEquals("r-3", sent.get("report_id").getAsString());
        assertEquals("Avoid the embankment", sent.get("custom_message").getAsString());
        assertEquals(1, sent.getAsJsonObject("to").getAsJsonArray("other").size());
        assertEquals("ops@example.org", sent.getAsJsonObject("to").getAsJsonArray("other").get(0).getAsJsonObject().get("email").getAsString());
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The picked number "+44 20 7946 0123" arrives with its spaces dropped, giving
        // smsto:+442079460123.
        assertEquals("smsto:+442079460123", sms.getDataString());
        // The body is the comment, a space and two line breaks, followed by a link under the
        // server's dashboard URL and share/.
        assertTrue(sms.getStringExtra("sms_body").startsWith("Avoid the embankment \n\n" + backend.dashboardUrl() + "share/"));
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

        // The share screen was built apart from Home, so its result is handed back to Home by
        // hand. RESULT_OK makes Home show Shared.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("Shared", snackbar(home));
    }

    @Test
    public void sharesAReportInsideAChat() {
        openMapAt(51.4914, -0.114);
        // Sharing inside starts the chat creation screen with a plain start, not for a result.
        chooseFromReportPopup(FLOOD, R.id.action_share_internal);
        CreateConversationActivity create = Robolectric.buildActivity(CreateConversationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView people = create.findViewById(R.id.selection_options);
        // More than two entries must load before the search.
        waitUntil(() -> people.getCount() > 2);
        int priya = 0;
        while (!(people.getItemAtPosition(priya) instanceof User) || !"Priya Shah".equals(((User) people.getItemAtPosition(priya)).name)) priya++;
        people.performItemClick(null, priya, priya);

        // The chat opens from the intent the creation screen started after the pick.
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(create).getNextStartedActivity()).setup().get();
        String message = ((TextView) chat.findViewById(R.id.conversation_message_txt)).getText().toString();
        // The draft must hold both the report's link and its title; the message is printed if it
        // does not.
        assertTrue(message, message.contains("https://flood-warnings.example/thames") && message.contains(FLOOD));
        chat.findViewById(R.id.send_button).performClick();
        waitUntil(() -> !backend.received("message").isEmpty());
        // The server must receive as msg exactly the draft that was shown.
        assertEquals(message, backend.received("message").get(0).get("msg").getAsString());
    }

    @Test
    public void insideOnlyReportsWithALinkAreShared() {
        openMapAt(51.4996, -0.1225);
        // A report without a link, and a facility: neither opens a chat.
        chooseFromReportPopup("Protest at Parliament Square", R.id.action_share_internal);
        chooseFromReportPopup("St Thomas' Hospital", R.id.action_share_internal);
        // Drains every intent Home started; none may name a component, so no explicit screen was
        // opened for either report.
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void sendingNeedsRecipientsAndAConnection() {
        signIn();
        // Opened straight from a report id, title and date, without the map.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                ShareActivity.getIntent(app, "r-3", FLOOD, new Date())).setup().get();
        // Sending with no recipients stops at the snackbar.
        share.findViewById(R.id.share_send).performClick();
        assertEquals("Add at least one recipient", snackbar(share));
        typeRecipient(share, "ops@example.org");

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Saved so the connection can be put back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the send fails and the server receives nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        share.findViewById(R.id.share_send).performClick();
        assertEquals("Sharing failed", snackbar(share));
        assertTrue(backend.received("share").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The snackbar's action retries the send, now online, and the screen finishes once it
        // succeeds.
        share.findViewById(R.id.snackbar_action).performClick();
        waitUntil(share::isFinishing);
        assertEquals("ops@example.org", backend.received("share").get(0).getAsJsonObject("to")
                .getAsJsonArray("other").get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void noSmsWithoutALink() {
        signIn();
        // A report the server does not know has no link.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                ShareActivity.getIntent(app, "r-99", "Gone", null)).setup().get();
        // A phone recipient, whose SMS would need the share link.
        typeRecipient(share, "+44 20 7946 0123");
        share.findViewById(R.id.share_send).performClick();
        assertEquals("Sharing failed", snackbar(share));
        // The screen stays open, and none of the intents it started is an SMS.
        assertFalse(share.isFinishing());
        for (Intent started; (started = shadowOf(share).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_SENDTO, started.getAction());
        }
    }

    @Test
    public void contactsThatFailToLoadDoNotCrashThePicker() {
        signIn();
        // Every query throws, as a failing contacts provider would.
        ContentProviderController.of(new DeviceContacts() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                throw new IllegalStateException("The contacts provider failed");
            }
        }).create(ContactsContract.AUTHORITY);
        // Granted before the picker opens, so it queries contacts at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        List<Throwable> crashes = new ArrayList<>();
        // Collects exceptions that go uncaught on the test thread; other threads are not watched.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Robolectric.buildActivity(SelectRecipientActivity.class).setup();
        // Lets a full second of wall-clock time pass, so a failing load has time to surface.
        long settled = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > settled);
        // Cleared again before the assertion, so later code gets default handling.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
    }

    /**
     * Types an email or phone into the picker, adds it, and returns the result to the share
     * screen.
     */
    private void typeRecipient(ShareActivity share, String emailOrPhone) {
        SelectRecipientActivity pick = pickRecipient(share);
        ((EditText) pick.findViewById(R.id.share_recipient_input)).setText(emailOrPhone);
        pick.findViewById(R.id.share_recipient_add).performClick();
        returnRecipient(share, pick);
    }

    private SelectRecipientActivity pickRecipient(ShareActivity share) {
        // The add button starts the picker for a result, and that recorded intent builds it.
        share.findViewById(R.id.share_add_contact).performClick();
        return Robolectric.buildActivity(SelectRecipientActivity.class,
                shadowOf(share).getNextStartedActivityForResult().intent).setup().get();
    }

    private static void returnRecipient(ShareActivity share, SelectRecipientActivity pick) {
        // The picker must have finished after the choice. Its result code and data then go back to
        // the share screen under the picker's own intent.
        assertTrue(pick.isFinishing());
        shadowOf(share).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    /** The device's contacts: rows of id, name, phone (or null) and email (or null). */
    static class DeviceContacts extends ContentProvider {
        private final String[][] rows;

        DeviceContacts(String[]... rows) {
            this.rows = rows;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The contacts URI lists every contact. The phone URI and any other URI, used for the
            // email lookup, return data rows for a single contact.
            boolean people = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(people
                    ? new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}
                    : new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1});
            for (String[] row : rows) {
                // Phone queries read the phone column; any other query reads the email column.
                String value = phones ? row[2] : row[3];
                if (people) cursor.addRow(new Object[]{row[0], row[1], row[2] == null ? 0 : 1});
                else if (row[0].equals(args[0]) && value != null) cursor.addRow(new Object[]{row[0], value});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as created.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Type lookups and writes are not served; these methods return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
