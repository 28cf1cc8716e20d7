/*
 * Runs the emergency alert screen: it counts down ten seconds with a progress bar and then sends
 * an alert through the presenter, unless the user cancels first or taps the progress to send at
 * once. When the configuration asks for immediate panic outside the tutorial, there is no
 * countdown, and the first location update sends the alert instead. Location updates run from
 * onResume, or from a new permission grant, until onStop, and keep the latest fix. The send step
 * checks connectivity, location access and a real position before attaching that fix. In tutorial
 * stage "5" the countdown stops halfway and nothing is sent.
 */
package io.zalderel.droid.beacon.ui.alert;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.entities.UserLocation;
import io.zalderel.droid.beacon.helpers.TutorialHelper;
import io.zalderel.droid.beacon.helpers.location.LocationHelper;
import io.zalderel.droid.beacon.helpers.location.LocationHelperKt;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class AlertActivity extends BaseActivity implements AlertContract.View {

    // Number of milliseconds between countdown steps.
    public static final int MILLIS_PER_STEP = 100;

    /**
     * Countdown steps per displayed second: 10 steps of 100 ms each make one second.
     */
    public static final int STEPS_PER_SECOND = 10;

    /**
     * Steps in the full countdown and the progress bar's maximum: 100 steps of 100 ms give 10
     * seconds.
     */
    public static final int COUNTDOWN_TOTAL = 100;

    /**
     * In the tutorial, the countdown stops once 50 or fewer steps remain, about halfway through.
     */
    public static final int TUTORIAL_COUNTDOWN_TOTAL = 50;

    private static final String TAG = AlertActivity.class.getSimpleName();

    /**
     * Contact count from the presenter. It stays -1 until the count arrives, and any value of zero
     * or less makes the result dialog use the no-contacts message.
     */
    private long count = -1;

    /**
     * Set when panicImmediately is on outside the tutorial. The first location update then sends
     * the alert; any send clears this flag.
     */
    private boolean send = false;

    /**
     * True only while the tutorial is at stage "5". It turns sendAlert into a no-op and halts the
     * countdown halfway.
     */
    private boolean tutorialEnable = false;

    /**
     * Teammate count from the intent, read by updateTutorialStage. It stays 1 when the extra is
     * missing.
     */
    private int totalTeammates = 1;

    private AlertContract.Listener presenter;

    private View progressContainer;

    /**
     * Current location update stream. It is replaced on each start and ended in onStop.
     */
    private Subscription locationSubscription;

    private LocationHelper locationHelper;

    private ProgressBar progress;

    private TextView progressTxt;

    private TextView tutorialTxt;

    private CountDownTimer timer;

    /**
     * Latest fix from the location stream, null until the first update arrives.
     */
    private Location currentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        initTutorial();

        final AppCompatButton cancel = findViewById(R.id.cancel_button);
        cancel.setOnClickListener((v) -> onCancel());

        tutorialTxt = findViewById(R.id.tutorial_txt_3);

        progressTxt = findViewById(R.id.alert_progress_txt);

        progress = findViewById(R.id.alert_progress);
        progress.setMax(COUNTDOWN_TOTAL);
        progressContainer = findViewById(R.id.progress_container);
        // Tapping the progress sends right away and cancels the countdown, so onFinish cannot send
        // a second time.
        progressContainer.setOnClickListener(v -> sendAlert(true));

        // The presenter also serves as the base activity's logger. Its constructor registers it
        // back as this view's listener.
        logger = presenter = new AlertPresenter(this);
        // The count arrives later on the main thread, so an alert sent before then passes -1.
        presenter.countContacts();

        requestForegroundLocationPermission();

        initProgressBar();

        String stage = TutorialHelper.getTutorialStage(this);

        // Read before updateTutorialStage below, whose override checks it. Without the extra the
        // count stays 1, which keeps stage 2.
        if(getIntent().hasExtra(Constants.TOTAL_TEAMMATES))
        {
            totalTeammates = getIntent().getIntExtra(Constants.TOTAL_TEAMMATES, 1);
        }

        if(stage.equals("5"))
        {
            tutorialEnable = true;
            tutorialTxt.setVisibility(View.VISIBLE);
            updateTutorialStage();
        }

        // In the tutorial the flag stays false, so a location update cannot send.
        if (getConfiguration().panicImmediately) {
            send = !tutorialEnable;
        }

        setAnalyticsScreenName("alert");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Immediate panic shows 0 and waits for the first location update. Otherwise the countdown
        // starts again from 10 seconds on every start, because onStop cancels it.
        if (getConfiguration().panicImmediately && !tutorialEnable) {
            progress.setProgress(0);
            progressTxt.setText(String.valueOf(0));
        } else {
            progress.setProgress(COUNTDOWN_TOTAL);
            progressTxt.setText(String.valueOf(COUNTDOWN_TOTAL / STEPS_PER_SECOND));
            getTimer().start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Updates start here only with fine location granted; otherwise they wait for
        // onRequestPermissionsResult. validateGPS is called for its dialog, which prompts the user
        // when location services are off.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            startRequestLocation();
            validateGPS();
        }

        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stops the countdown and the location stream while the screen is hidden; onStart and
        // onResume start both again.
        getTimer().cancel();
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        presenter.finish();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.REQUEST_FOREGROUND_PERMISSION_LOCATION:
                // A denial, or an empty result from a cancelled request, leaves location updates
                // off.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Request location updates:
                    startRequestLocation();}
                break;
        }
    }

    @Override
    public void finish() {
        // Reports RESULT_OK whether the alert was sent or cancelled, then slides the screen out
        // upward.
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_top);
    }

    @Override
    protected void updateTutorialStage()
    {
        super.updateTutorialStage();

        // si la etapa es 2 y no cuento con compañeros entonces cambia la etapa
        // a la etapa 3
        if("2".equals(TutorialHelper.getTutorialStage(this)) && totalTeammates <=0)
        {
            TutorialHelper.setTutorialStage("3", this);
        }
    }

    @Override
    public void showResult(int titleId, int messageId) {
        final AlertDialog dialog = makeDialog(getString(titleId), getString(messageId),
                (dialogInterface, i) -> dialogInterface.dismiss());
        // Closing the dialog in any way finishes the screen. Showing it is skipped when the screen
        // is already finishing.
        dialog.setOnDismissListener(dialogInterface -> finish());
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void setCount(long count) {
        this.count = count;
    }

    @Override
    public void pingLocationSuccess() {

    }

    @Override
    public void setActionsListener(AlertContract.Listener presenter) {
        this.presenter = presenter;
    }

    private void onCancel() {
        // Cancelling first keeps onFinish from sending after the user backs out.
        getTimer().cancel();
        finish();
    }

    private void startRequestLocation() {
        // The permission result and each onResume start updates, and only onStop ends them; the
        // earlier ones stop first.
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
        locationSubscription = getLocationHelper().getLocationUpdates(this)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .subscribe(getLocationSubscriber(),
                        e -> Timber.e(e, "Error getting location updates"));
    }

    private CountDownTimer getTimer() {
        if (timer == null) {
            timer = new CountDownTimer(COUNTDOWN_TOTAL * MILLIS_PER_STEP, MILLIS_PER_STEP) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Converts the time left to steps by integer division. For example, 4,950 ms
                    // left gives 49 steps and shows "5", because the label adds one to the whole
                    // seconds and so never reads 0 while running.
                    final int steps = (int) millisUntilFinished / MILLIS_PER_STEP;
                    progress.setProgress(steps);
                    progressTxt.setText(String.valueOf((steps / STEPS_PER_SECOND) + 1));
                    // In the tutorial, cancel() stops the countdown near the 5 second mark, so
                    // onFinish never runs and no alert goes out.
                    if(millisUntilFinished/MILLIS_PER_STEP <= TUTORIAL_COUNTDOWN_TOTAL && tutorialEnable)
                    {
                        cancel();
                        tutorialTxt.setText(getString(R.string.tutorial_4));
                    }
                }

                @Override
                public void onFinish() {
                    // Reached only when the full 10 seconds pass without a cancel. stop is false
                    // because the timer has already ended.
                    sendAlert(false);
                }
            };
        }
        return timer;
    }

    private void sendAlert(boolean stop) {

        // In the tutorial nothing at all happens here.
        if(!tutorialEnable)
        {
            // A tap sends the alert too, so the first location update must not send it again.
            send = false;
            // SIEMPRE resetear instantaneamente el progress
            runOnUiThread(() ->
            {
                // Posted to the UI thread because location updates, which can call this method,
                // are not observed on the main thread.
                if (progress != null) {
                    progress.setProgress(0);
                }
                if (progressTxt != null) {
                    progressTxt.setText("!");
                }
            });


            if (stop) {
                // A tap stops the running countdown. The timer and location paths pass false
                // because their own send replaces it.
                CountDownTimer timer = this.timer;
                if (timer != null) {
                    timer.cancel();
                }
            }

            if(this.presenter !=null) {
                // Without stored credentials nothing reaches the presenter, though the progress
                // already shows "!".
                final UserCredentials credentials = SharedPreferenceUtils.getUserCredentials(BeaconApp.get());
                // A null location still lets the alert and the contact notification go; only the
                // location post is skipped.
                UserLocation location = makeUserLocation();
                if(credentials!=null) {
                    if (this.presenter != null) {
                        this.presenter.sendAlert(credentials.ID, credentials.contentKey, location, count);
                        saveLog(Constants.LOG_CLASS_USAGE, "emergency");
                    }
                }
            }

        }

    }

    private UserLocation makeUserLocation() {
        // Returns null after any failed check, and that check has already shown its own dialog.
        if (!validateConnections()) return null;
        if (currentLocation == null) return new UserLocation();
        return LocationHelperKt.toUserLocation(currentLocation, this,
                "alert", true, true,  null);
    }

    private LocationHelper getLocationHelper() {
        if (locationHelper == null) {
            // Created once with the application context and reused across restarts of the update
            // stream.
            locationHelper = LocationHelper.Factory.create(getApplicationContext(),
                    LocationHelper.Settings.FOREGROUND);
        }
        return locationHelper;
    }

    private Action1<Location> getLocationSubscriber() {
        return (location) -> {
            currentLocation = location;
            // sendAlert clears the flag itself, so only the first update after onCreate sends.
            if (this.send) {
                this.sendAlert(false);
                this.send = false;
            }
        };
    }

    private boolean validateConnections() {
        // Checks run in order and stop at the first failure: network, then permission and location
        // services, then a usable fix. Each failure shows one dialog.
        if (!Utils.isConnected(this)) {
            showAlert(R.string.no_connection_alert_title, R.string.no_connection_alert_message);
            return false;
        }
        if (!validateGPS()) {
            return false;
        }
        // A missing fix, or one that Utils.isNullIsland flags, counts as having no position.
        if (currentLocation == null || Utils.isNullIsland(currentLocation)) {
            showAlert(R.string.gps_error_dialog_title, R.string.gps_error_dialog_message);
            return false;
        }
        return true;
    }

    private boolean validateGPS() {
        // Permission is checked before the services switch, so a user missing both sees only the
        // permission dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED){
            showAlertLocationPermission(R.string.services_disable_alert_title, R.string.services_disable_alert_message);
            return false;
        }
        else if (!Utils.isLocationEnable(this)) {
            showAlertLocationEnable(R.string.services_disable_alert_title, R.string.services_disable_alert_message);
            return false;
        }

        return true;
    }

    private void showAlertLocationPermission(int titleId, int messageId) {
        // Skipped while paused; the flag is set in onPause and cleared in onResume.
        if(!paused) {
            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(titleId);
                builder.setMessage(messageId);
                builder.setNegativeButton(getString(R.string.services_alert_no), (dialogInterface, i) -> dialogInterface.dismiss());
                builder.setPositiveButton(getString(R.string.services_alert_yes), (dialogInterface, i) -> goToSettings());
                builder.create().show();
            } catch (Exception ex) {
            }
        }
    }

    private void showAlertLocationEnable(int titleId, int messageId) {
        if(!paused) {
            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(titleId);
                builder.setMessage(messageId);
                builder.setNegativeButton(getString(R.string.services_alert_no), (dialogInterface, i) -> dialogInterface.dismiss());
                builder.setPositiveButton(getString(R.string.services_alert_yes), (dialogInterface, i) -> enableLocationServices());
                builder.create().show();
            } catch (Exception ex) {
            }
        }
    }

    private void enableLocationServices() {
        // Opens the system location settings screen so the user can turn location on.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * onCreate reads an optional Constants.TOTAL_TEAMMATES int extra from this intent.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, AlertActivity.class);
    }
}
