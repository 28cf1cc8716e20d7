package io.zalderel.droid.beacon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

import io.zalderel.droid.beacon.backend.BackendStub;
import io.zalderel.droid.beacon.backend.OnlyThisMachine;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.UserCredentials;

import java.net.URI;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rx.plugins.RxJavaPlugins;

import timber.log.Timber;

/**
 * The device's part for every test: the backend stand-in where BuildConfig points, FirebaseApp and WorkManager
 * initialised as their providers would on a device, the battery's sticky broadcast, and the per-process singletons
 * reset afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String EMAIL = "user@example.com";

    protected BackendStub backend;
    protected Application app;

    @Before
    public void startDevice() throws Exception {
        backend = BackendStub.start(URI.create(BuildConfig.API_BASE_URL).getPort());
        OnlyThisMachine.install();
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        freshLogFile();
    }

    @After
    public void stopDevice() {
        backend.stop();
        // Rx work the test left behind (a retry's timer, a request in flight) would otherwise install RxJava's
        // default hook after the reset, and the next BeaconApp's own registration would then fail: its threads
        // are stopped and waited for first.
        rx.schedulers.Schedulers.shutdown();
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("Rx") && t.isAlive())) {
            Thread.yield();
        }
        rx.schedulers.Schedulers.start();
        RxJavaPlugins.getInstance().reset();
        Timber.uprootAll();
        FirebaseApp.clearInstancesForTest();
    }

    /** Stores the credentials that the PIN check would have given the seeded user. */
    protected UserCredentials signIn() {
        UserCredentials credentials = new Gson().fromJson(backend.credentials(EMAIL), UserCredentials.class);
        SharedPreferenceUtils.saveUserCredentials(credentials, app);
        return credentials;
    }

    private long fixes;

    /**
     * The GPS reports a fix, as a device does; a listener registered a moment later misses it, so call it in a loop.
     * Each fix is ten seconds of device time after the last, so none is dropped as coming faster than asked for.
     */
    protected void reportFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++fixes * 10_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Runs the main looper until the condition holds, while the app's background threads answer. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 30 s");
    }

    /** The next service started of the type, passing over others (Firebase starts its own), or null when none was. */
    protected Intent startedService(Class<?> type) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (type.getName().equals(started.getComponent().getClassName())) return started;
        }
        return null;
    }

    /** The worker's unique work still to run: a REPLACE leaves the requests it cancelled listed beside it. */
    protected UUID pendingWork(Class<?> worker) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(worker.getName()).get().stream()
                .filter(work -> !work.getState().isFinished()).findFirst().get().getId();
    }

    /** The dialog on screen as "title: message", or null while none shows. */
    protected static String dialogText() {
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        if (shown == null || !shown.isShowing()) return null;
        android.widget.TextView title = shown.findViewById(androidx.appcompat.R.id.alertTitle);
        android.widget.TextView message = shown.findViewById(android.R.id.message);
        return (title == null ? null : title.getText()) + ": " + (message == null ? null : message.getText());
    }

    /** The text of the Snackbar the activity shows, or null while it shows none. */
    protected static String snackbarText(android.app.Activity activity) {
        android.widget.TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * LogManager keeps, for the life of the process, the logs.txt of the first test's cache directory, which
     * Robolectric deletes after that test; a device's process always has the same one. Points it at this test's.
     */
    private void freshLogFile() throws Exception {
        java.lang.reflect.Field delegate = io.zalderel.droid.beacon.data.file.LogManager.class.getDeclaredField("file$delegate");
        delegate.setAccessible(true);
        Object lazy = delegate.get(null);
        java.lang.reflect.Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        java.io.File logs = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "logs.txt");
        logs.createNewFile();
        value.set(lazy, logs);
    }
}
