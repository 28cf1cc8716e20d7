/*
 * Robolectric tests of ConfigurationLoadingActivity. Each test signs in, may grant location, and
 * may stop the backend stub so that the account and configuration load stalls. It then builds the
 * screen and steps clocks and loopers until the screen opens HomeActivity, checking the progress
 * views, the permission request and how many location posts the backend received. @Before routes
 * RxJava's computation scheduler to retryClock and @After removes the hook, so timed work only
 * moves when a test advances that clock. signIn, waitUntil, reportFix, snackbarText, app and
 * backend are inherited from AppHarness.
 */
package io.zalderel.droid.beacon.onboarding;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.BuildConfig;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.backend.BackendStub;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.views.ConfigurationLoadingActivity;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

public class SetupTest extends AppHarness {

    /** The clock of the retries' 3 s pauses, moved by the tests. */
    private final TestScheduler retryClock = new TestScheduler();

    @Before
    public void takeOverTheRetryClock() {
        // Every use of Schedulers.computation() now gets retryClock, and that scheduler is also
        // the default for RxJava's timed operators such as delay and timer, so those timers wait
        // until the test advances the clock.
        RxJavaHooks.setOnComputationScheduler(scheduler -> retryClock);
    }

    @After
    public void releaseTheRetryClock() {
        // Hooks are static, so without clearing them the TestScheduler would stay in place for
        // later test classes and their timers would never run.
        RxJavaHooks.setOnComputationScheduler(null);
    }

    /** The stand-in is back after an outage; it lost its keys, so the user signs in again. */
    private void backendBack() throws Exception {
        // The restarted stub listens on the port taken from BuildConfig.API_BASE_URL, which is the
        // address the app already calls, and it replaces the stopped one in the inherited backend
        // field.
        backend = BackendStub.start(URI.create(BuildConfig.API_BASE_URL).getPort());
        signIn();
    }

    /** The stand-in is back while the screen's retries run, and they go on until Home opens. */
    private void backendBackUntilHome(ConfigurationLoadingActivity setup) throws Exception {
        backendBack();
        // Each pass moves the retry clock one second and then runs main-looper tasks due within
        // 100 ms, so any work a retry hands to the main thread is done before the check.
        waitUntil(() -> {
            retryClock.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(setup).peekNextStartedActivity() != null;
        });
        assertHomeStarted(setup);
    }

    private static void assertHomeStarted(ConfigurationLoadingActivity setup) {
        assertEquals(HomeActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertEquals("acc-1", SharedPreferenceUtils.getUserAccount(setup).id);
        assertNotNull(SharedPreferenceUtils.getConfiguration(setup));
    }

    @Test
    public void aFailedCallOffersRetryWhichCompletesTheSetup() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        backend.stop();
        ConfigurationLoadingActivity setup = Robolectric.buildActivity(ConfigurationLoadingActivity.class).setup().get();
        String failed = app.getString(R.string.error_loading_configuration);
        // The backend is down, so the clock is stepped a second per pass until the load's failure
        // shows as the error snackbar.
        waitUntil(() -> {
            retryClock.advanceTimeBy(1, TimeUnit.SECONDS);
            return failed.equals(snackbarText(setup));
        });
        assertEquals(View.VISIBLE, setup.findViewById(R.id.img_result_1).getVisibility());
        assertNull(SharedPreferenceUtils.getUserAccount(app));

        backendBack();
        setup.findViewById(R.id.snackbar_action).performClick();
        waitUntil(() -> setup.findViewById(R.id.spinner_2).getVisibility() == View.VISIBLE);
        waitUntil(() -> {
            // A position is reported on every pass until Home opens, yet the test expects one
            // location post in the end, so repeated reports must not each be sent.
            reportFix(51.5, -0.12);
            return shadowOf(setup).peekNextStartedActivity() != null;
        });
        assertHomeStarted(setup);
        assertEquals(1, backend.received("location").size());
    }

    @Test
    public void refusedLocationSkipsTheFixAndOpensHomeOnceTheConfigurationIsSaved() throws Exception {
        signIn();
        backend.stop();
        ConfigurationLoadingActivity setup = Robolectric.buildActivity(ConfigurationLoadingActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);
        // Taking the permission intent off the queue leaves Home as the only activity the later
        // peeks can find.
        shadowOf(setup).getNextStartedActivity(); // the system's permission dialog
        setup.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        for (int id : new int[]{R.id.img_result_2, R.id.img_result_3}) {
            assertEquals(View.VISIBLE, setup.findViewById(id).getVisibility());
        }
        // The account and configuration are still loading, as on a slow network.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // retryClock is not advanced, so the stalled load cannot complete and no Home intent may
        // exist yet.
        assertNull(shadowOf(setup).peekNextStartedActivity());

        backendBackUntilHome(setup);
        assertTrue(backend.received("location").isEmpty());
    }

    @Test
    public void locationAllowedFromTheDialogIsAskedForOnceAndTheSlideshowEndsWithTheScreen() {
        signIn();
        ActivityController<ConfigurationLoadingActivity> setup = Robolectric.buildActivity(ConfigurationLoadingActivity.class).setup();
        LocationManager gps = app.getSystemService(LocationManager.class);
        // The system's permission dialog covers the screen, and the user allows it.
        shadowOf(setup.get()).getNextStartedActivity();
        // The permission result arrives while the screen is paused, as it would under the dialog;
        // the wait below shows that updates start even then.
        setup.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setup.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> !shadowOf(gps).getLocationUpdateListeners().isEmpty());
        setup.resume();
        waitUntil(() -> {
            reportFix(51.5, -0.12);
            return shadowOf(setup.get()).peekNextStartedActivity() != null;
        });
        assertHomeStarted(setup.get());
        setup.pause();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());

        setup.stop().destroy();
        // currentImage is a private field read by reflection, so renaming it breaks this test; its
        // value must not change over ten seconds of main-looper time once the screen is destroyed.
        int shown = ReflectionHelpers.getField(setup.get(), "currentImage");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(shown, (int) ReflectionHelpers.getField(setup.get(), "currentImage"));
    }

    @Test
    public void aFixThatCameBeforeTheConfigurationIsSentOnceItIsSaved() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        backend.stop();
        ConfigurationLoadingActivity setup = Robolectric.buildActivity(ConfigurationLoadingActivity.class).setup().get();
        // The GPS fixes while the account is still loading, and the phone then stays where it is.
        waitUntil(() -> !shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        reportFix(51.5, -0.12);
        // Idling the looper delivers the report while the load is still stalled; the single
        // location post checked at the end shows it was kept and sent later.
        shadowOf(getMainLooper()).idle();

        backendBackUntilHome(setup);
        assertEquals(1, backend.received("location").size());
    }
}
