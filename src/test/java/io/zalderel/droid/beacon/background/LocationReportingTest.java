/*
 * Robolectric tests of the background location job. Each test signs in, grants fine location where
 * needed, sets the sampling and reporting rates, schedules the periodic UpdateLocationWorker and
 * then drives its runs one at a time with tick(). After each run the tests compare what the
 * backend recorded with the rows in the user_location table. A run's results are checked before
 * the next run is released.
 */
package io.zalderel.droid.beacon.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.workers.UpdateLocationWorker;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class LocationReportingTest extends AppHarness {

    /** A GPS fix with its accuracy radius in metres, taken now by the device's clock. */
    static void fix(Context context, double latitude, double longitude, float accuracy) {
        // Location.isComplete() needs a provider, accuracy, time and elapsed-realtime stamp; all
        // are set so the fix is complete.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    private long samples() {
        // Only rows in state 0 count: samples taken but not yet reported. A refused report leaves
        // its row in state 1, which this count leaves out.
        return DatabaseUtils.queryNumEntries(BeaconApp.get().getDatabaseHelper().getReadableDatabase(), "user_location", "state = 0");
    }

    /** One run of the periodic work, the device taking a fix with this accuracy while it waits for one. */
    private void tick(long tick, float accuracy) throws Exception {
        // Tick 1 is the run that follows scheduling. Each later tick releases the next run by
        // marking the period of the single unique work entry as met.
        if (tick > 1) {
            UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateLocationWorker.class.getName()).get().get(0).getId();
            WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
        }
        // The fix is sent again on every poll, since the worker may start listening after an
        // earlier fix went by. Latitude moves 0.001 per tick, so tick 2 sends 51.5094.
        waitUntil(() -> {
            fix(app, 51.5074 + tick / 1000.0, -0.1278, accuracy);
            return SharedPreferenceUtils.getLocationTickCount(app) == tick;
        });
    }

    private void sampleEveryFiveMinutesReportEveryFifteen() {
        Configuration configuration = new Configuration();
        // 900 / 300 = 3, so one report is due for every three samples.
        configuration.sampleRateSeconds = 300L;
        configuration.reportRateSeconds = 900L;
        SharedPreferenceUtils.saveConfiguration(configuration, app);
    }

    @Test
    public void samplesEveryTickAndReportsTheMostAccurateEveryThird() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sampleEveryFiveMinutesReportEveryFifteen();

        WorkScheduler.scheduleUpdateLocationWork(app);
        // The first run reports at once: nothing was reported yet.
        tick(1, 50);
        List<JsonObject> sent = backend.received("location");
        assertEquals(1, sent.size());
        assertEquals(50, sent.get(0).get("accuracy").getAsInt());
        assertEquals(0, samples());

        // Accuracy is a radius in metres, so 5 is the best fix yet; it is only stored, because no
        // report is due on this run.
        tick(2, 5);
        assertEquals(1, backend.received("location").size());
        assertEquals(1, samples());

        tick(3, 40);
        sent = backend.received("location");
        assertEquals(2, sent.size());
        // The second report carries 5, the smallest radius since the first report, not 40 from the
        // latest fix.
        assertEquals(5, sent.get(1).get("accuracy").getAsInt());
        assertEquals(0, samples());
    }

    @Test
    public void takesNoSampleWhileReportingIsOff() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharedPreferenceUtils.saveEnableReporting(0, app);
        WorkScheduler.scheduleUpdateLocationWork(app);
        // No fix is simulated here; the run only has to be counted, which shows the worker still
        // ticks while it neither stores nor sends.
        waitUntil(() -> SharedPreferenceUtils.getLocationTickCount(app) == 1);
        assertEquals(0, samples());
        assertEquals(0, backend.received("location").size());
    }

    @Test
    public void aReportTheServerRefusesKeepsItsFixForTheNextReport() throws Exception {
        UserCredentials credentials = signIn();
        String key = credentials.secretKey;
        // A wrong stored key makes the server refuse the first report.
        credentials.secretKey = "not-the-issued-key";
        SharedPreferenceUtils.saveUserCredentials(credentials, app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sampleEveryFiveMinutesReportEveryFifteen();

        WorkScheduler.scheduleUpdateLocationWork(app);
        tick(1, 50);
        assertFalse(backend.received("refused").isEmpty());
        assertEquals(1, DatabaseUtils.queryNumEntries(BeaconApp.get().getDatabaseHelper().getReadableDatabase(), "user_location", "state = 1"));

        credentials.secretKey = key;
        SharedPreferenceUtils.saveUserCredentials(credentials, app);
        // With the issued key back, the next run reports and the table ends up empty, the refused
        // row included.
        tick(2, 5);
        List<JsonObject> sent = backend.received("location");
        assertEquals(2, sent.size());
        assertEquals(0, DatabaseUtils.queryNumEntries(BeaconApp.get().getDatabaseHelper().getReadableDatabase(), "user_location"));
    }
}
