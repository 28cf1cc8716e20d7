/*
 * Follows a mass notification from arrival to outcome. MassNotificationHelper makes Home start
 * PaceMassNotificationActivity for a result, and the form's dialog buttons check in, raise an
 * alert, open the report or dismiss. homeShows hands the form's result back to Home, which shows a
 * dialog. receive() fills the home, form and screen fields that press() and homeShows() then rely
 * on, so it must run first. Other tests cover looking up a stored notification by id, the
 * broadcast staying inside the app, the dialog showing once after a screen restart, the offline
 * path, and the feed card's check-in, alert and chat buttons.
 */
package io.zalderel.droid.beacon.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.data.db.MassNotificationDBManager;
import io.zalderel.droid.beacon.entities.MassNotification;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.map.ReportDetailActivity;
import io.zalderel.droid.beacon.ui.notifications.MassNotificationHelper;
import io.zalderel.droid.beacon.ui.pmn.PaceMassNotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MassNotificationTest extends FeedHarness {

    /**
     * home, form and screen are replaced on each receive call, so a second receive in the same
     * test opens a fresh Home and form.
     */
    private HomeActivity home;
    private ShadowActivity.IntentForResult form;
    private ActivityController<PaceMassNotificationActivity> screen;

    /** A mass notification arrives while Home is open; Home opens the form, whose dialog shows. */
    private PaceMassNotificationActivity receive(boolean checkInRequest, String reportId) {
        home = openHome(1);
        new MassNotificationHelper(app, "Protest near Parliament Square: please check in.", checkInRequest, reportId).showMassNotification();
        // Idling the main looper lets Home handle the notification and start the form before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        form = shadowOf(home).getNextStartedActivityForResult();
        // Home starts the form for a result with request code 3000. homeShows later delivers the
        // form's result back against the same intent.
        assertEquals(3000, form.requestCode);
        // Robolectric does not launch the started activity on its own, so the form is built and
        // set up from the intent Home issued.
        screen = Robolectric.buildActivity(PaceMassNotificationActivity.class, form.intent).setup();
        PaceMassNotificationActivity pmn = screen.get();
        assertEquals(string(R.string.notifications_list_row_title) + ": Protest near Parliament Square: please check in.",
                dialogShown(R.string.notifications_list_row_title));
        return pmn;
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form's result goes back to Home, which says how it went. */
    private String homeShows(PaceMassNotificationActivity pmn, int title) {
        // Waits until the form is finishing with a result intent set, then passes its result code
        // and intent to Home through receiveResult, as returning from the form would. Home's
        // dialog with the given title is then awaited.
        waitUntil(() -> pmn.isFinishing() && shadowOf(pmn).getResultIntent() != null);
        shadowOf(home).receiveResult(form.intent, shadowOf(pmn).getResultCode(), shadowOf(pmn).getResultIntent());
        return dialogShown(title);
    }

    @Test
    public void aStoredNotificationIsFoundByItsOwnId() {
        MassNotificationDBManager stored = new MassNotificationDBManager();
        // "mn-1" is a prefix of "mn-12", which is saved first, so only an exact id match returns
        // "mn-1".
        for (String id : new String[]{"mn-12", "mn-1"}) {
            MassNotification mn = new MassNotification();
            mn.massNotificationId = id;
            stored.saveMassNotification(mn).toBlocking().single();
        }
        assertEquals("mn-1", stored.getMassNotification("mn-1").toBlocking().single().massNotificationId);
    }

    @Test
    public void checkingInFromTheDialogTellsHome() {
        PaceMassNotificationActivity pmn = receive(true, null);
        // For a check-in request, the positive button checks in.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.check_in_success_title) + ": " + string(R.string.check_in_success_message),
                homeShows(pmn, R.string.check_in_success_title));
        // A successful check-in finishes with RESULT_OK and exactly one checkin request.
        assertEquals(Activity.RESULT_OK, shadowOf(pmn).getResultCode());
        assertEquals(1, backend.received("checkin").size());
    }

    @Test
    public void alertingOpeningTheReportOrDismissing() {
        PaceMassNotificationActivity pmn = receive(true, null);
        // Waiting for both contacts to be copied locally before the alert is why two emergency
        // requests follow.
        waitForContacts(2);
        // The negative button raises an alert: one panic request, then one emergency request per
        // stored contact.
        press(DialogInterface.BUTTON_NEGATIVE);
        homeShows(pmn, R.string.alert_success_title);
        assertEquals(1, backend.received("panic").size());
        waitUntil(() -> backend.received("emergency").size() == 2);

        // Without a check-in request and with report "r-2", the positive button opens that
        // report's detail and finishes the form.
        PaceMassNotificationActivity withReport = receive(false, "r-2");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent detail = shadowOf(withReport).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("r-2", detail.getStringExtra("id"));
        assertTrue(withReport.isFinishing());

        PaceMassNotificationActivity dismissed = receive(false, "r-2");
        // The neutral button only dismisses: the form finishes with no result intent. The checkin
        // and panic total stays at the one check-in from the first form, which was a check-in
        // request.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(dismissed.isFinishing());
        assertEquals(null, shadowOf(dismissed).getResultIntent());
        assertEquals(1, backend.received("checkin").size() + backend.received("panic").size());
    }

    @Test
    public void theMessageStaysInTheAppAndItsDialogShowsOnceWhenTheScreenComesBack() {
        receive(true, null);
        // The mass-notification broadcast is addressed to the app's own package.
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "io.zalderel.droid.beacon.ACTIONS_MASS_NOTIFICATION".equals(i.getAction())).findFirst().get().getPackage());
        // The screen goes off and on while the dialog shows.
        screen.pause().stop().restart().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void offlineTheFormSendsNothingAndHomeSaysSo() {
        PaceMassNotificationActivity pmn = receive(true, null);
        // The network goes away after the dialog is up and before the button is pressed.
        goOffline();
        press(DialogInterface.BUTTON_POSITIVE);
        homeShows(pmn, R.string.no_connection_title);
        // Offline, the form finishes with RESULT_CANCELED. The extra second of idling gives any
        // delayed send a chance to run before the test checks that no checkin arrived.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pmn).getResultCode());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(backend.received("checkin").isEmpty());
    }

    @Test
    public void theFeedCardOfANotificationChecksInAlertsAndOpensTheChat() {
        home = openHome(1);
        RecyclerView list = home.findViewById(R.id.notifications_list);
        waitUntil(() -> rows(list).size() == 4);
        // The first card is the mass notification; clicking it shows the inline feed_mn panel with
        // the message text instead of starting a screen.
        list.getChildAt(0).performClick();
        assertTrue(home.findViewById(R.id.feed_mn).isShown());
        assertEquals("Protest near Parliament Square: please check in.", ((TextView) home.findViewById(R.id.feed_mn_content)).getText().toString());

        // The panel's check button shows the check-in dialog after one checkin request.
        home.findViewById(R.id.feed_mn_check_button).performClick();
        dialogShown(R.string.check_in_dialog_title);
        assertEquals(1, backend.received("checkin").size());

        // The emergency button sends one panic request and then one emergency request for each of
        // the two contacts.
        home.findViewById(R.id.feed_mn_emergency_button).performClick();
        dialogShown(R.string.alerts_dialog_title);
        assertEquals(1, backend.received("panic").size());
        waitUntil(() -> backend.received("emergency").size() == 2);

        // The chat button starts ConversationActivity with the conversation name extra. A message
        // sent from that screen lists "user:u-104" among its participants.
        home.findViewById(R.id.feed_mn_chat_button).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Dana Wells", chat.getStringExtra("CONVERSATION_NAME"));
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
        ((EditText) conversation.findViewById(R.id.conversation_message_txt)).setText("On my way");
        conversation.findViewById(R.id.send_button).performClick();
        waitUntil(() -> !backend.received("message").isEmpty());
        JsonArray participants = backend.received("message").get(0).getAsJsonArray("participants");
        assertTrue(participants.contains(new JsonPrimitive("user:u-104")));
    }
}
