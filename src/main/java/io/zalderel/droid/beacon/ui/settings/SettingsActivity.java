/*
 * Builds the settings screen, where each switch reads its state from shared preferences when bound
 * and writes it back on click. A SettingsPresenter does the logout and the configuration fetch,
 * and calls back onLoggedOut and saveConfiguration. saveConfiguration rebuilds the reporting
 * controls from the new configuration. The high precision control depends on the reporting switch,
 * so it is refreshed whenever reporting is toggled. Sending logs opens an email chooser with the
 * log file attached.
 */
package io.zalderel.droid.beacon.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.data.file.LogManager;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.helpers.PreferenceHelper;
import io.zalderel.droid.beacon.services.LocationUpdatesService;
import io.zalderel.droid.beacon.ui.notifications.NotificationWidgetHelper;
import io.zalderel.droid.beacon.views.LoginActivity;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import java.util.Calendar;
import java.util.TimeZone;

public class SettingsActivity extends BaseActivity implements SettingsContract.View {

    private static final String TAG = "SettingsActivity";
    private SettingsContract.Listener presenter;
    /**
     * Set when the log email chooser is opened and cleared in onResume, so repeated taps before
     * the user comes back start only one chooser.
     */
    private boolean creatingLogsEmail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(getString(R.string.settings_title));
        // These bindings need only preferences and the configuration. They run before the
        // presenter exists, while fetchConfiguration below needs the presenter and so runs last.
        updateLocationReportingControls();
        updateHighPrecisionControls();
        updateProximityFeedControls();
        updateNotificationWidgetControls();

        this.presenter = new SettingsPresenter(this);
        findViewById(R.id.send_button)
                .setOnClickListener(view -> onSendLogs());
        version();

        ((TextView) findViewById(R.id.reset_button)).setText(getString(R.string.home_powered,
                Calendar.getInstance(TimeZone.getDefault()).get(Calendar.YEAR)));

        findViewById(R.id.logout_button).setOnClickListener(view -> {
            showLogoutConfirmationDialog();
        });

        setAnalyticsScreenName("settings");
        fetchConfiguration();
    }

    @Override
    protected void onResume() {
        // Returning from the chooser or the mail app resumes this activity, which allows logs to
        // be sent again.
        creatingLogsEmail = false;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The presenter drops its view here, so a configuration fetch that finishes later is not
        // delivered to a destroyed activity.
        presenter.finish();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled share, shows nothing.
        if (requestCode == Constants.REQUEST_SHARE && resultCode == RESULT_OK) {
            //everything is fine tell to user
            showSnackBar(findViewById(R.id.report_detail_root), R.string.share_success);
        }
    }

    @Override
    public void onLoggedOut() {
        // Stored preferences are reset before the login screen starts, in a task of its own, so no
        // screen of the signed-in user stays behind it.
        new PreferenceHelper(this).reset();
        NotificationWidgetHelper.syncVisibility(this);
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    public void saveConfiguration(Configuration configuration) {
        // The reporting controls are rebuilt because the new configuration can change whether
        // reporting is required.
        SharedPreferenceUtils.saveConfiguration(configuration, this);
        updateLocationReportingControls();
    }

    public void onSendLogs() {
        sendLogs();
    }

    private void showLogoutConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.settings_log_out_dialog_message)
                .setPositiveButton(R.string.settings_log_out_dialog_positive_button, (dialog, which) ->
                        presenter.logout())
                .setNegativeButton(R.string.settings_log_out_dialog_negative_button, (dialog, which) ->
                        dialog.dismiss())
                .create()
                .show();
    }


    private void version() {
        ((TextView) findViewById(R.id.version_txt)).setText(Utils.getAppVersion(this));
    }

    /**
     * When the configuration requires reporting, the switch is disabled and the required notice is
     * shown. The click listener is set again on every call, which replaces the previous one, so
     * calling this more than once is harmless.
     */
    private void updateLocationReportingControls() {
        SwitchCompat reportModeToggle = findViewById(R.id.report_mode_toggle);
        reportModeToggle.setEnabled(!getConfiguration().reportingRequired);
        reportModeToggle.setOnClickListener(view -> {
            // Flips the stored setting, writing REPORTING_ON when it was off and REPORTING_OFF
            // when it was on. The high precision control is then refreshed because its enabled
            // state follows this setting.
            SharedPreferenceUtils.saveEnableReporting(!SharedPreferenceUtils.getEnableReporting(this) ? Constants.REPORTING_ON : Constants.REPORTING_OFF, this);
            updateHighPrecisionControls();

            Bundle bundle = new Bundle();
            bundle.putString("state", SharedPreferenceUtils.getEnableReporting(this) ? "on" : "off");
            setAnalyticsEvent("loc_share_toggle", bundle);
        });
        reportModeToggle.setChecked(SharedPreferenceUtils.getEnableReporting(this));
        TextView reportingRequiredText = findViewById(R.id.reporting_required_txt);
        // Shown only while the configuration requires reporting.
        if (getConfiguration().reportingRequired) {
            reportingRequiredText.setVisibility(android.view.View.VISIBLE);
        } else {
            reportingRequiredText.setVisibility(android.view.View.GONE);
        }
    }

    private void updateHighPrecisionControls() {
        CompoundButton highPrecisionCheckbox = findViewById(R.id.high_precision_mode_toggle);
        highPrecisionCheckbox.setChecked(SharedPreferenceUtils.sendLocationUpdatesAsFrequentAsPossible(this));
        // High precision can only be changed while reporting is on, but its stored checked state
        // is shown either way.
        highPrecisionCheckbox.setEnabled(SharedPreferenceUtils.getEnableReporting(this));
        highPrecisionCheckbox.setOnClickListener(view -> {
            boolean isChecked = highPrecisionCheckbox.isChecked();
            SharedPreferenceUtils.setHighPrecisionLocationEnabled(isChecked, this);
            // Checked runs the continuous location service and cancels the scheduled location
            // work. Unchecked stops the service and schedules the work again, so the two paths
            // swap which mechanism sends updates.
            if (isChecked) {
                LocationUpdatesService.launch(this);
                WorkScheduler.cancelUpdateLocationWork();
            } else {
                LocationUpdatesService.stop(this);
                WorkScheduler.scheduleUpdateLocationWork(this);
            }
        });
    }

    private void updateProximityFeedControls() {
        SwitchCompat proximityFeedToggle = findViewById(R.id.proximity_feed_toggle);
        proximityFeedToggle.setChecked(SharedPreferenceUtils.getProximityFeed(this));
        proximityFeedToggle.setOnClickListener(view -> {
            // The switch has already toggled when the click arrives, so isChecked holds the new
            // value.
            SharedPreferenceUtils.saveProximityFeed(proximityFeedToggle.isChecked(), this);
        });
    }


    private void updateNotificationWidgetControls() {
        SwitchCompat enableNotificationWidgetToggle = findViewById(R.id.enable_notification_widget_toggle);
        enableNotificationWidgetToggle.setChecked(SharedPreferenceUtils.isNotificationWidgetEnabled(this));
        enableNotificationWidgetToggle.setOnClickListener(view -> {
            SharedPreferenceUtils.setNotificationWidgetEnabled(enableNotificationWidgetToggle.isChecked(), this);
            // Visibility is synced right after saving, so the widget matches the new setting.
            NotificationWidgetHelper.syncVisibility(this);

        });
    }

    private void fetchConfiguration() {
        Account account = SharedPreferenceUtils.getUserAccount(this);

        // Skips the fetch when there is no stored account or its id is null or empty.
        if (account != null && account.id != null && !account.id.isEmpty()) {
            this.presenter.fetchConfiguration(account.id);
        }
    }

    private void sendLogs() {
        // With no connection a network alert is shown. With a connection but no logs, nothing
        // happens.
        if (Utils.isConnected(this)) {
            UserCredentials user = SharedPreferenceUtils.getUserCredentials(this);
            Account account = SharedPreferenceUtils.getUserAccount(this);

            if (!LogManager.isEmpty()) {
                Uri uriFile = LogManager.getUriFromFile();
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.dir/email");
                String to[] = {"help@vendor.example"};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
                // The subject is set only when both the user and the account are stored. Otherwise
                // the email goes out without one.
                if (user != null && account != null) {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_log_email_subject, user.name, account.name));
                }
                // The body carries the app version, device info and app settings, with CRLF line
                // breaks between the sections.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "" +
                        "App: " + Utils.getAppVersion(this) + "\r\n" +
                        "\r\n" +
                        "Device info: " + "\r\n" +
                        Utils.getDeviceInfo() + "\r\n" +
                        "\r\n" +
                        "App settings: " + "\r\n" +
                        Utils.getApplicationSettings(this));
                // only open one chooser until the activity resumes again
                if (!creatingLogsEmail) {
                    startActivity(Intent.createChooser(emailIntent, "Send logs ..."));
                    creatingLogsEmail = true;
                }

            }
        } else {
            showAlert(R.string.error_network_title, R.string.error_network_message);
        }
    }

    /**
     * Gives callers an intent that starts this screen.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

}
