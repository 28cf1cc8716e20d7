/*
 * Tests the settings screen: each toggle's saved preference and side effects, the reporting lock a
 * configuration can impose, mailing the log file, and logout. Each test signs in and then builds a
 * fresh screen with open. The screen therefore reads whatever preferences, configuration, account
 * and database rows the test stored beforehand. The high-precision case checks that location
 * updates move from the periodic WorkManager job to LocationUpdatesService and back, finding the
 * job by its tag.
 */
package io.zalderel.droid.beacon.onboarding;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.data.db.TeamUserDBManager;
import io.zalderel.droid.beacon.data.file.LogManager;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.entities.User;
import io.zalderel.droid.beacon.services.LocationUpdatesService;
import io.zalderel.droid.beacon.ui.settings.SettingsActivity;
import io.zalderel.droid.beacon.views.LoginActivity;
import io.zalderel.droid.beacon.workers.UpdateLocationWorker;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import timber.log.Timber;

public class SettingsTest extends AppHarness {

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Gets the state of the first work item tagged with UpdateLocationWorker's class name. get()
     * blocks on the future, and at least one such item must exist.
     */
    private WorkInfo.State periodicLocationWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(UpdateLocationWorker.class.getName()).get().get(0).getState();
    }

    @Test
    public void eachToggleKeepsItsSettingAndHighPrecisionTakesOverFromThePeriodicWork() throws Exception {
        signIn();
        // The periodic job must exist before the precision toggle can cancel and re-enqueue it.
        WorkScheduler.scheduleUpdateLocationWork(app);
        SettingsActivity settings = open();
        assertEquals("Version 2.9.1 (204)", ((TextView) settings.findViewById(R.id.version_txt)).getText().toString());
        CompoundButton reporting = settings.findViewById(R.id.report_mode_toggle), precision = settings.findViewById(R.id.high_precision_mode_toggle),
                proximity = settings.findViewById(R.id.proximity_feed_toggle), widget = settings.findViewById(R.id.enable_notification_widget_toggle);

        // Reporting starts on. Turning it off saves that and disables the precision toggle, and
        // turning it back on enables the toggle again.
        reporting.performClick();
        assertFalse(SharedPreferenceUtils.getEnableReporting(app) || precision.isEnabled());
        reporting.performClick();
        assertTrue(SharedPreferenceUtils.getEnableReporting(app) && precision.isEnabled());

        // Turning precision on saves the preference, starts the service and cancels the periodic
        // job.
        precision.performClick();
        assertTrue(SharedPreferenceUtils.sendLocationUpdatesAsFrequentAsPossible(app));
        assertNotNull(startedService(LocationUpdatesService.class));
        assertEquals(WorkInfo.State.CANCELLED, periodicLocationWork());
        precision.performClick();
        assertFalse(SharedPreferenceUtils.isHighPrecisionLocationEnabled(app));
        // The main looper's clock moves five seconds ahead before the stop is checked, running any
        // work delayed within that span. After that, the periodic job must be enqueued again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(WorkInfo.State.ENQUEUED, periodicLocationWork());

        // Proximity starts off, so one click turns it on.
        proximity.performClick();
        assertTrue(SharedPreferenceUtils.getProximityFeed(app));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The widget starts on: turning it off removes notification 7, and turning it back on
        // posts it again.
        widget.performClick();
        assertFalse(SharedPreferenceUtils.isNotificationWidgetEnabled(app));
        assertNull(shadowOf(notifications).getNotification(7));
        widget.performClick();
        assertNotNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void reportingIsLockedOnlyWhileTheConfigurationRequiresIt() {
        signIn();
        // Reporting is saved as off, but the configuration requires it.
        SharedPreferenceUtils.saveEnableReporting(0, app);
        Configuration requiring = new Configuration();
        requiring.reportingRequired = true;
        SharedPreferenceUtils.saveConfiguration(requiring, app);
        SettingsActivity settings = open();
        CompoundButton reporting = settings.findViewById(R.id.report_mode_toggle);
        // While reporting is required, the toggle shows checked and cannot be changed, the notice
        // is visible, and high precision stays usable.
        assertTrue(reporting.isChecked() && !reporting.isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.reporting_required_txt).getVisibility());
        assertTrue(settings.findViewById(R.id.high_precision_mode_toggle).isEnabled());

        // With an account stored, the screen fetches the account's configuration, which does not require it.
        SharedPreferenceUtils.saveUserAccount(new Account("acc-1", "Northwind Relief"), app);
        CompoundButton refreshed = open().findViewById(R.id.report_mode_toggle);
        waitUntil(refreshed::isEnabled);
        // Once the fetched configuration lifts the lock, the toggle shows the saved off value.
        assertFalse(refreshed.isChecked());
    }

    @Test
    public void sendLogsMailsLogsTxtWithWhatTheAppLogged() throws Exception {
        signIn();
        SharedPreferenceUtils.saveUserAccount(new Account("acc-1", "Northwind Relief"), app);
        // A warning logged through Timber, which must appear in the mailed file as W/SettingsTest:
        // followed by the message.
        Timber.tag("SettingsTest").w("Battery low while reporting");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Saved so the network can be restored after the offline attempt.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        SettingsActivity settings = open();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        settings.findViewById(R.id.send_button).performClick();
        // Offline, a dialog shows the network error and no activity starts.
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_network_message), ((TextView) offline.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(settings).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        settings.findViewById(R.id.send_button).performClick();
        // Online, a chooser wraps the ACTION_SEND email.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"help@vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is formatted with the signed-in user's name and the stored account's name.
        assertEquals(app.getString(R.string.settings_log_email_subject, "Sam Carter", "Northwind Relief"), email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri logs = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served by the app's file provider as logs.txt and read back through
        // the content resolver.
        assertEquals("io.zalderel.droid.beacon.fileprovider", logs.getAuthority());
        assertTrue(logs.getPath().endsWith("/logs.txt"));
        try (InputStream in = app.getContentResolver().openInputStream(logs)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("W/SettingsTest: Battery low while reporting"));
        }
    }

    @Test
    public void sendLogsAfterTheLogFileWasDeletedSendsNothing() {
        signIn();
        SettingsActivity settings = open();
        // With the file deleted before the tap, nothing is started.
        LogManager.deleteLogFile();
        settings.findViewById(R.id.send_button).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void logoutWipesTablesAndPreferencesAndShowsLogin() {
        signIn();
        SharedPreferenceUtils.saveProximityFeed(true, app);
        User member = new User();
        member.userId = "u-101";
        Team team = new Team();
        team.teamId = "t-1";
        team.users = Collections.singletonList(member);
        // Blocks until the save emits. It adds one team with one member, hence one row in
        // user_x_team.
        new TeamUserDBManager().saveTeam(team).toBlocking().single();
        SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "user_x_team"));
        SettingsActivity settings = open();

        // Logout asks first, and the dialog's positive button confirms.
        settings.findViewById(R.id.logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login starts a task of its own, so Back from it leaves the app instead of returning to Home.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be set; any other flags on the intent are masked out.
        assertEquals(task, login.getFlags() & task);
        assertTrue(settings.isFinishing());
        assertNull(SharedPreferenceUtils.getUserCredentials(app));
        // Proximity was saved on, so reading false shows the preferences were wiped.
        assertFalse(SharedPreferenceUtils.getProximityFeed(app));
        for (String table : new String[]{"teams", "users", "user_x_team"}) {
            // Each of the three tables must be empty; the table name labels a failure.
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
        }
    }
}
