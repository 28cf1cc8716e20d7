/*
 * Checks Home's status header and check button. It covers the initials ring and button drawables,
 * and how a stored check-in request turns both to pending once a status-update broadcast arrives.
 * It also covers how initials come out of a name that starts with a space, and which dialog a ping
 * or a check-in shows on success, when the backend is down and when offline. Each test opens Home
 * through FeedHarness helpers, acts on views or shared preferences, and then polls with waitUntil,
 * because results land asynchronously.
 */
package io.zalderel.droid.beacon.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CheckInTest extends FeedHarness {

    /**
     * Gives the drawable resource id the view's background was created from, read through
     * Robolectric's shadow, so tests can compare it with R.drawable ids instead of Drawable
     * objects.
     */
    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void statusHeaderShowsMyLastFixAndTheCheckButtonState() {
        HomeActivity home = openHome(1);
        TextView updated = home.findViewById(R.id.user_status_update_datetime);
        // The last-update time is filled once the header is bound, so waiting for it makes sure
        // the initials, ghosting label and ring checked next are already set.
        waitUntil(() -> updated.getText().length() > 0);
        assertEquals("SC", ((TextView) home.findViewById(R.id.status_user_initials)).getText().toString());
        assertEquals(string(R.string.home_ghosting_off), ((TextView) home.findViewById(R.id.user_status_ghosting_mode)).getText().toString());
        assertEquals(R.drawable.green_ring_big, background(home.findViewById(R.id.status_user_initials)));
        assertEquals(R.drawable.check_button_selector, background(home.findViewById(R.id.check_button)));

        // A check-in request that came in turns the button and the ring to "pending".
        SharedPreferenceUtils.saveCheckInRequested(1, app);
        // Saving the request alone changes nothing on screen; Home only refreshes when this
        // status-update action reaches its receiver. setPackage keeps the broadcast inside the
        // app.
        app.sendBroadcast(new Intent("io.zalderel.droid.beacon.ACTIONS_STATUS_UPDATE").setPackage(app.getPackageName()));
        // The receiver's refresh lands after sendBroadcast returns, hence the wait before the ring
        // is checked.
        waitUntil(() -> background(home.findViewById(R.id.check_button)) == R.drawable.pending_button_selector);
        assertEquals(R.drawable.yellow_ring_big, background(home.findViewById(R.id.status_user_initials)));
    }

    @Test
    public void aNameWithALeadingSpaceShowsItsInitials() {
        UserCredentials credentials = signIn();
        // The expected "SC" shows that the leading blank is not taken as an empty first word.
        credentials.name = " Sam Carter";
        SharedPreferenceUtils.saveUserCredentials(credentials, app);
        // Built directly instead of through openHome, which would call signIn again after the
        // edited credentials were saved.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app, 1)).setup().get();
        TextView initials = home.findViewById(R.id.status_user_initials);
        waitUntil(() -> initials.getText().length() > 0);
        assertEquals("SC", initials.getText().toString());
    }

    @Test
    public void openingTheFeedPingsAndTheCheckButtonChecksIn() {
        // Permission is granted before Home opens, so its start-up can send the "open" fix that is
        // checked next.
        grantLocation();
        HomeActivity home = openHome(1);
        // sentFix keeps reporting a GPS fix until the backend holds a location whose trigger is
        // "open", then returns that body.
        assertEquals("u-100", sentFix(trigger("open")).get("user_id").getAsString());

        // A pending request is stored so the click counts as a check-in; afterwards the stored
        // count must be 0 again.
        SharedPreferenceUtils.saveCheckInRequested(1, app);
        home.findViewById(R.id.check_button).performClick();
        assertEquals(string(R.string.check_in_dialog_title) + ": " + string(R.string.check_in_dialog_message),
                dialogShown(R.string.check_in_dialog_title));
        // Exactly one checkin request reached the backend for the click.
        assertEquals(1, backend.received("checkin").size());
        assertEquals(0, SharedPreferenceUtils.getCheckInRequested(app));
        // The receiver's worker sends a fresh fix too.
        sentFix(f -> !f.has("trigger"));
        // With the request count cleared, the button goes back to the normal selector.
        waitUntil(() -> background(home.findViewById(R.id.check_button)) == R.drawable.check_button_selector);
    }

    @Test
    public void failedPingAndCheckInOrOfflineShowTheirDialogs() {
        grantLocation();
        HomeActivity home = openHome(1);
        // With the backend stopped, the ping and the check-in both fail.
        backend.stop();
        // Each pass reports a new fix and stops once any dialog shows; dialogShown then checks
        // that the dialog is the ping-error one.
        waitUntil(() -> {
            reportFix(51.5101, -0.1340);
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing();
        });
        dialogShown(R.string.ping_error_dialog_title);

        home.findViewById(R.id.check_button).performClick();
        dialogShown(R.string.check_in_error_dialog_title);

        // Clearing the active network makes the same click show the no-connection dialog rather
        // than the check-in error.
        goOffline();
        home.findViewById(R.id.check_button).performClick();
        dialogShown(R.string.no_connection_check_in_title);
    }
}
