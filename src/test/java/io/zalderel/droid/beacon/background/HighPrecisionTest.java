/*
 * Turns on high-precision mode from Settings and follows LocationUpdatesService. The service must
 * run in the foreground under notification 8 and send each fix it takes to the backend. It stops
 * through the notification's first action. After the stop, the setting must be off, a toast must
 * ask to turn it on again, the notification must be gone, and the periodic location work must
 * still be pending.
 */
package io.zalderel.droid.beacon.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.services.LocationUpdatesService;
import io.zalderel.droid.beacon.ui.settings.SettingsActivity;
import io.zalderel.droid.beacon.workers.UpdateLocationWorker;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class HighPrecisionTest extends AppHarness {

    @Test
    public void theSettingsCheckboxTracksInTheForegroundUntilTheNotificationStopsIt() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.high_precision_mode_toggle).performClick();

        // The checkbox only asks for the service to start. Robolectric records the intent, and the
        // service is then built and started by hand.
        Intent started = startedService(LocationUpdatesService.class);
        assertNotNull(started);
        ServiceController<LocationUpdatesService> service =
                Robolectric.buildService(LocationUpdatesService.class, started).create().startCommand(0, 1);
        // The foreground notification must carry id 8, and its text must match the app's own
        // string resource.
        assertEquals(8, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_foreground_location_updates_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Every fix the device takes is sent.
        waitUntil(() -> {
            // Repeats the same fix until the backend has its first location, and only then moves
            // to the second spot.
            LocationReportingTest.fix(app, 51.5074, -0.1278, 10);
            return backend.received("location").size() == 1;
        });
        // Ten seconds of main-looper time pass between the two reports; the second report must
        // carry the timer trigger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> {
            LocationReportingTest.fix(app, 51.5080, -0.1290, 10);
            return backend.received("location").size() == 2;
        });
        assertEquals("timer", backend.received("location").get(1).get("trigger").getAsString());

        // The notification's stop action: the service stops within five seconds and the periodic work takes over.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.toast_turn_on_high_precision_location_again), ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferenceUtils.isHighPrecisionLocationEnabled(app));
        // The service only asked to be stopped. destroy runs its teardown, after which
        // notification 8 must be gone.
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8));
        // The unique periodic location work must exist and be unfinished once high precision is
        // off.
        List<WorkInfo> periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateLocationWorker.class.getName()).get();
        assertFalse(periodic.get(0).getState().isFinished());
    }
}
