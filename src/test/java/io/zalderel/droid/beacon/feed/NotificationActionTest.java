/*
 * Drives the check-in and alert actions that system notifications offer, by sending the same
 * broadcast PendingIntents to CheckInRequestReceiver and AlertRequestReceiver. It then reads the
 * result notification the receivers post under id 4. The tests cover success (request sent,
 * location reported, success broadcast), failure while the backend is stopped with a retry action
 * that resends once it runs again, and a request the server refuses for a wrong key, which is
 * reported as a failure.
 */
package io.zalderel.droid.beacon.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import io.zalderel.droid.beacon.BuildConfig;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.backend.BackendStub;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.services.AlertRequestReceiver;
import io.zalderel.droid.beacon.services.CheckInRequestReceiver;

import java.net.URI;

import org.junit.Test;

public class NotificationActionTest extends FeedHarness {

    /** What a notification's check-in or alert action sends. */
    private void tap(Class<?> receiver, String action) throws Exception {
        // Wraps the intent in a broadcast PendingIntent and sends it, so the receiver gets it
        // exactly as from a notification button.
        PendingIntent.getBroadcast(app, 0, new Intent(app, receiver).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT).send();
    }

    private Notification result() {
        // The notification posted under id 4, or null until a receiver has posted one.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4);
    }

    private String resultTitle() {
        Notification n = result();
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private boolean broadcast(String action) {
        // True if any intent the app broadcast so far carried this action.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void theCheckInActionChecksInSendsMyLocationAndNotifies() throws Exception {
        grantLocation();
        signIn();
        SharedPreferenceUtils.saveCheckInRequested(1, app);
        tap(CheckInRequestReceiver.class, "io.zalderel.droid.beacon.ACTIONS_CHECK_IN");
        waitUntil(() -> string(R.string.check_in_success_title).equals(resultTitle()));
        // The success notification carries no actions (null counts as none), unlike the failure
        // ones, whose first action is a retry.
        assertEquals(0, result().actions == null ? 0 : result().actions.length);
        assertTrue(broadcast("io.zalderel.droid.beacon.ACTIONS_CI_SUCCESS"));
        assertEquals(1, backend.received("checkin").size());
        // Checking in clears the stored request count to 0.
        assertEquals(0, SharedPreferenceUtils.getCheckInRequested(app));
        // Any location is accepted here; it has to carry the signed-in user's id "u-100".
        assertEquals("u-100", sentFix(f -> true).get("user_id").getAsString());
    }

    @Test
    public void theAlertActionRaisesTheAlertTellsMyContactsAndNotifies() throws Exception {
        grantLocation();
        openHome(1);
        // Waiting for both contacts to be stored locally makes the alert reach two emergency
        // recipients.
        waitForContacts(2);
        tap(AlertRequestReceiver.class, "io.zalderel.droid.beacon.ACTIONS_ALERT");
        waitUntil(() -> string(R.string.alert_success_title).equals(resultTitle()));
        assertTrue(broadcast("io.zalderel.droid.beacon.ACTIONS_ALERT_SUCCESS"));
        assertEquals(1, backend.received("panic").size());
        waitUntil(() -> backend.received("emergency").size() == 2);
        // The alert's location is the one flagged with emergency 1.
        sentFix(f -> f.has("emergency") && f.get("emergency").getAsInt() == 1);
    }

    @Test
    public void aFailedActionOffersARetryThatSendsAgain() throws Exception {
        signIn();
        // The port is read before stopping, so the new backend can start at the address the app
        // already calls.
        int port = URI.create(BuildConfig.API_BASE_URL).getPort();
        backend.stop();
        tap(CheckInRequestReceiver.class, "io.zalderel.droid.beacon.ACTIONS_CHECK_IN");
        waitUntil(() -> string(R.string.check_in_fail_title).equals(resultTitle()));
        assertTrue(broadcast("io.zalderel.droid.beacon.ACTIONS_CI_FAIL"));
        // The retry action is kept now, because the alert's failure replaces this notification
        // under the same id.
        Notification.Action checkInRetry = result().actions[0];
        tap(AlertRequestReceiver.class, "io.zalderel.droid.beacon.ACTIONS_ALERT");
        waitUntil(() -> string(R.string.alert_fail_title).equals(resultTitle()));
        assertTrue(broadcast("io.zalderel.droid.beacon.ACTIONS_ALERT_FAIL"));
        Notification.Action alertRetry = result().actions[0];
        assertEquals(string(R.string.home_retry_button_ok), alertRetry.title.toString());

        // The stand-in comes back; a new one issues new keys.
        backend = BackendStub.start(port);
        signIn();
        checkInRetry.actionIntent.send();
        waitUntil(() -> string(R.string.check_in_success_title).equals(resultTitle()));
        alertRetry.actionIntent.send();
        waitUntil(() -> string(R.string.alert_success_title).equals(resultTitle()));
        assertEquals(1, backend.received("checkin").size());
        assertEquals(1, backend.received("panic").size());
    }

    @Test
    public void aRequestTheServerRefusesCountsAsFailed() throws Exception {
        UserCredentials wrong = signIn();
        // A secret key the backend never issued is stored, so both requests are refused and
        // recorded under "refused".
        wrong.secretKey = "not-the-issued-key";
        SharedPreferenceUtils.saveUserCredentials(wrong, app);
        tap(CheckInRequestReceiver.class, "io.zalderel.droid.beacon.ACTIONS_CHECK_IN");
        waitUntil(() -> resultTitle() != null);
        assertEquals(string(R.string.check_in_fail_title), resultTitle());
        // Clearing the check-in failure notification lets the next wait see only the alert's
        // result.
        app.getSystemService(NotificationManager.class).cancelAll();
        tap(AlertRequestReceiver.class, "io.zalderel.droid.beacon.ACTIONS_ALERT");
        waitUntil(() -> resultTitle() != null);
        assertEquals(string(R.string.alert_fail_title), resultTitle());
        assertEquals(2, backend.received("refused").size());
    }
}
