/*
 * Checks the ongoing notification posted under id 7 after sign-in. Its RemoteViews buttons start
 * the alert and settings screens and check in. Logging out from settings removes it.
 */
package io.zalderel.droid.beacon.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.ui.alert.AlertActivity;
import io.zalderel.droid.beacon.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WidgetTest extends FeedHarness {

    private Notification widget() {
        // Null when no notification with id 7 is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
    }

    private String startedByClicking(View buttons, int button) {
        buttons.findViewById(button).performClick();
        // Activities started from the RemoteViews' PendingIntents are recorded on the application,
        // so the started intent is read from app, not from an activity.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theWidgetShowsAfterSignInAndItsButtonsAlertCheckInAndOpenSettings() {
        openHome(1);
        assertTrue((widget().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // apply inflates the notification's RemoteViews into real views under a FrameLayout, so
        // clicking them fires their PendingIntents.
        View buttons = widget().contentView.apply(app, new FrameLayout(app));
        assertEquals(AlertActivity.class.getName(), startedByClicking(buttons, R.id.alertButton));
        assertEquals(SettingsActivity.class.getName(), startedByClicking(buttons, R.id.settingsButton));
        // The check-in button starts no screen; it results in one checkin request at the backend.
        buttons.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> backend.received("checkin").size() == 1);
    }

    @Test
    public void loggingOutHidesIt() {
        openHome(1);
        assertNotNull(widget());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> settings.isFinishing());
        // Once settings has finished, the notification with id 7 is gone.
        assertNull(widget());
    }
}
