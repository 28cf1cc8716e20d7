/*
 * Runs geofence tracking end to end. The geofence-sync worker is enqueued, its constraints are
 * marked met, and it must store two fences from the backend. The device then walks into one fence
 * with the app in the background, and out again with the app in the foreground. Each walk feeds
 * GPS fixes until the app starts GeofenceTrackIntentService, runs that service by hand, and waits
 * for the backend's trip record. Entering must give notification 5 and a tripped row; leaving must
 * clear the row and send the in-app broadcast instead.
 */
package io.zalderel.droid.beacon.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.services.GeofenceTrackIntentService;
import io.zalderel.droid.beacon.workers.UpdateGeofencesWorker;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GeofenceTest extends AppHarness {

    /**
     * Lists a single process for the app, with foreground or cached importance. The two halves of
     * the test differ in this importance: cached before entering, foreground before leaving.
     */
    private void process(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /** The device moves there; the geofencing service it starts runs as the system would run it. */
    private void walkTo(double latitude, double longitude, int trips) {
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            reportFix(latitude, longitude);
            return (started[0] = startedService(GeofenceTrackIntentService.class)) != null;
        });
        // Robolectric records a started service without running it, so the service is created and
        // given a start command directly.
        Robolectric.buildService(GeofenceTrackIntentService.class, started[0]).create().startCommand(0, 1);
        // Fixes keep coming until the backend holds the expected running count of trip records: 1
        // after entering, 2 after leaving.
        waitUntil(() -> {
            reportFix(latitude, longitude);
            return backend.received("trip").size() == trips;
        });
    }

    /**
     * Takes the first WorkInfo under the sync's unique name. Checked exceptions from the future
     * become assertion errors, so the lambdas that call this need no try block.
     */
    static WorkInfo sync(Context context) {
        try {
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork(UpdateGeofencesWorker.class.getName()).get().get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private Intent alert() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "io.zalderel.droid.beacon.ACTIONS_ENTER_GEOFENCE".equals(i.getAction())).findFirst().orElse(null);
    }

    /**
     * Counts the fence rows flagged tripped = 1, reading the app's database afresh on each call.
     */
    private long tripped() {
        return DatabaseUtils.queryNumEntries(BeaconApp.get().getDatabaseHelper().getReadableDatabase(), "geofences", "tripped = 1");
    }

    @Test
    public void syncedFencesReportEnteringAndLeaving() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        WorkScheduler.enqueueUpdateGeofencesWork();
        // The device is charged and online: the sync's constraints hold.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(sync(app).getId());
        waitUntil(() -> sync(app).getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, sync(app).getState());
        // Two fence rows must exist after the sync; r-2 is the one the walk below enters.
        assertEquals(2, DatabaseUtils.queryNumEntries(BeaconApp.get().getDatabaseHelper().getReadableDatabase(), "geofences"));

        // Into the Parliament Square fence (r-2) with the app in the background: the server is told and a notification shows.
        process(false);
        walkTo(51.5005, -0.1262, 1);
        JsonObject trip = backend.received("trip").get(0);
        assertEquals("r-2", trip.get("report_id").getAsString());
        assertEquals("enter", trip.get("event").getAsString());
        // Exactly one location report is expected by the time of the first trip.
        assertEquals(1, backend.received("location").size());
        waitUntil(() -> tripped() == 1 && notification(5) != null);
        Notification n = notification(5);
        assertEquals(app.getString(R.string.notification_geofence, app.getString(R.string.notification_geofence_enter),
                app.getString(R.string.geofence_type_danger)), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Protest at Parliament Square: Large crowd, avoid the area.",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Out again with the app on screen: the in-app broadcast instead.
        app.getSystemService(NotificationManager.class).cancelAll();
        process(true);
        walkTo(51.5100, -0.1000, 2);
        assertEquals("exit", backend.received("trip").get(1).get("event").getAsString());
        waitUntil(() -> tripped() == 0 && alert() != null);
        Intent alert = alert();
        // After the exit, the broadcast carries the fence's title and a direction extra of 2.
        assertEquals(2, alert.getIntExtra("GEOFENCE_DIRECTION", 0));
        assertEquals("Protest at Parliament Square", alert.getStringExtra("GEOFENCE_TITLE"));
        assertNull(notification(5));
    }
}
