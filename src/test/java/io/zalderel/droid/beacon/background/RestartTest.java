/*
 * Robolectric tests of what the app restores when it receives the boot-completed or
 * package-replaced broadcast. Each test signs in, sets preferences such as high-precision location
 * or the notification widget, sends the broadcast and idles the main looper so the receiver runs.
 * It then checks which of the location work, the LocationUpdatesService, the geofence sync, the
 * widget notification and the push token upload came back. High precision and the periodic
 * location work exclude each other in these results.
 */
package io.zalderel.droid.beacon.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.services.LocationUpdatesService;
import io.zalderel.droid.beacon.workers.UpdateLocationWorker;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

public class RestartTest extends AppHarness {

    private boolean scheduled(Class<?> worker) throws Exception {
        // Any work info under the unique name counts, finished or cancelled ones included, so this
        // is unsuited to showing that work was cancelled.
        return !WorkManager.getInstance(app).getWorkInfosForUniqueWork(worker.getName()).get().isEmpty();
    }

    @Test
    public void afterBootReportingGeofencesAndTheWidgetComeBack() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharedPreferenceUtils.setNotificationWidgetEnabled(true, app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scheduled(UpdateLocationWorker.class));
        // The sync work's constraints are marked as met so it runs at once; the wait then expects
        // the two geofences it stores.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(GeofenceTest.sync(app).getId());
        waitUntil(() -> DatabaseUtils.queryNumEntries(BeaconApp.get().getDatabaseHelper().getReadableDatabase(), "geofences") == 2);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7));
        // Without high precision, boot restores the periodic work, not the foreground service.
        assertNull(startedService(LocationUpdatesService.class));
    }

    @Test
    public void afterBootHighPrecisionRestartsTheForegroundService() throws Exception {
        signIn();
        // No location permission is granted here, yet the service starts and no periodic work is
        // scheduled.
        SharedPreferenceUtils.setHighPrecisionLocationEnabled(true, app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(startedService(LocationUpdatesService.class));
        assertFalse(scheduled(UpdateLocationWorker.class));
    }

    @Test
    public void anUpgradeSendsThePushToken() {
        signIn();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        waitUntil(() -> !backend.received("push_token").isEmpty());
        // The uploaded value must be the token the instance id currently returns.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(),
                backend.received("push_token").get(0).get("push_token").getAsString());
    }

    @Test
    public void anUpgradeRestartsHighPrecisionTracking() {
        signIn();
        SharedPreferenceUtils.setHighPrecisionLocationEnabled(true, app);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(startedService(LocationUpdatesService.class));
    }

    @Test
    public void anUpgradeLeavesCancelledReportingCancelled() throws Exception {
        signIn();
        WorkScheduler.scheduleUpdateLocationWork(app);
        WorkScheduler.cancelUpdateLocationWork();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelled work still appears among the infos, so the check is that every entry is
        // finished rather than that none exists.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateLocationWorker.class.getName()).get()
                .stream().allMatch(work -> work.getState().isFinished()));
    }
}
