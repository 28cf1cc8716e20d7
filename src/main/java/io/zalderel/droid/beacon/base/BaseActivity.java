/*
 * Shared base for the app's activities: it tracks whether the activity is in the foreground, wraps
 * Firebase Analytics, and provides keyboard, snackbar, dialog and permission helpers, and it
 * starts background location, sync and geofence work. A receiver is registered between onStart and
 * onStop. It turns each in-app mass-notification broadcast into a PaceMassNotificationActivity
 * started for result, and onActivityResult maps that result back to a success or failure alert.
 * initProgressBar creates the progress view and getConfiguration fills config. The logger is never
 * assigned here, so the progress and log helpers do nothing until those fields are set.
 */
package io.zalderel.droid.beacon.base;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.Log;
import io.zalderel.droid.beacon.entities.PushToken;
import io.zalderel.droid.beacon.helpers.TutorialHelper;
import io.zalderel.droid.beacon.services.LocationUpdatesService;
import io.zalderel.droid.beacon.ui.home.status.ProgressListener;
import io.zalderel.droid.beacon.ui.pmn.PaceMassNotificationActivity;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import org.json.JSONObject;

import rx.Observable;

import timber.log.Timber;

public class BaseActivity extends AppCompatActivity implements ProgressListener {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * True until the first onResume and again after each onPause, so subclasses can tell whether
     * the activity is in the foreground.
     */
    protected boolean paused = true;
    /**
     * Stays null until initProgressBar runs; showProgress and hideProgress do nothing while it is
     * null.
     */
    protected LoadingDots progressBar;
    /**
     * Not assigned in this class; saveLog writes nothing until a subclass sets it.
     */
    protected Logger logger;
    /**
     * Cache that every getConfiguration call overwrites.
     */
    protected Configuration config;
    /**
     * Set in onCreate; the analytics wrappers skip their call while it is still null.
     */
    protected FirebaseAnalytics firebaseAnalytics;

    /**
     * While registered, hands each mass-notification broadcast straight to showMassNotification.
     */
    private BroadcastReceiver receiverMassNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMassNotification(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_MASS_NOTIFICATION");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. This registration pairs with
        // unregisterReceiver in onStop, so the receiver listens only while the activity is
        // started.
        ContextCompat.registerReceiver(this, receiverMassNotification, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        // Balances the registration in onStart, so each start/stop cycle registers the receiver
        // once.
        this.unregisterReceiver(receiverMassNotification);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the screen started in showMassNotification are handled, and only when
        // it returned data; a missing type extra reads as 0.
        if(requestCode == Constants.REQUEST_MN_DIALOG && data != null) {
            // 1: check-in report, 2: immediate panic, 3: transmission problem
            int massNotificationType = data.getIntExtra("MASS_NOTIFICATION_RESULT", 0);
            switch(resultCode) {
                case RESULT_OK:
                    // Only panic and check-in confirm success; an OK result of any other type
                    // shows no alert.
                    switch (massNotificationType) {
                        case Constants.MN_OPERATION_PANIC:
                            showAlert(R.string.alert_success_title, R.string.alert_success_message);
                            break;
                        case Constants.MN_OPERATION_CHECK:
                            showAlert(R.string.check_in_success_title, R.string.check_in_success_message);
                            break;
                    }
                    break;
                // A cancelled result maps each known type to its own failure alert; unknown types
                // show nothing.
                case RESULT_CANCELED:
                    if (massNotificationType == Constants.MN_OPERATION_PANIC) {
                        showAlert(R.string.alert_fail_title, R.string.alert_fail_message_app);
                    } else if (massNotificationType == Constants.MN_OPERATION_CHECK) {
                        showAlert(R.string.check_in_fail_title, R.string.check_in_fail_message_app);
                    } else if (massNotificationType == Constants.MN_OPERATION_OFFLINE) {
                        showAlert(R.string.no_connection_title, R.string.no_connection_message);
                    }
                    break;
            }
        }
    }

    @Override
    public void showProgress() {
        // Skipped once the activity is finishing, and before initProgressBar has created the view.
        if(progressBar != null && !isFinishing()) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startAnimation();
        }
    }

    @Override
    public void hideProgress() {
        if(progressBar != null && !isFinishing()) {
            progressBar.stopAnimation();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the current screen, with this activity's class name as the screen class. Like the
     * other analytics wrappers below, it does nothing before onCreate has set firebaseAnalytics.
     */
    protected void setAnalyticsScreenName(String screenName) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, screenName, getClass().getSimpleName());
        }
    }

    protected void setAnalyticsUserProperty(String key, String value) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(key, value);
        }
    }

    protected void setAnalyticsUserId(String userId) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserId(userId);
        }
    }

    protected void setAnalyticsEvent(String event, Bundle bundle) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event, bundle);
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide from, so nothing happens.
        if(getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getCurrentFocus() != null) {
            // This is a toggle, so if the keyboard is already showing the call hides it instead.
            imm.toggleSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Builds the device record for a push token: the manufacturer as model, the build display
     * string as os, and a version formatted from R.string.app_build with this package's
     * versionName and versionCode.
     */
    protected PushToken makePushToken(String token) {
        PushToken pushToken = new PushToken();
        pushToken.token = token;
        pushToken.model = Build.MANUFACTURER;
        pushToken.device = "android";
        pushToken.os = Build.DISPLAY;
        try {
            pushToken.version = getString(R.string.app_build,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                    String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, version is left unassigned and the token is still
            // returned.
            e.printStackTrace();
        }
        return pushToken;
    }

    /**
     * Shows a dialog with error/success message.
     * @param title title of the dialog
     * @param body body of the dialog to be shown
     */
    public void showAlert(int title, int body) {
        // The OK button only dismisses; the dialog carries no further action.
        makeDialog(getString(title), getString(body), (dialog, which) -> dialog.dismiss()).show();
    }

    protected void showErrorMessage(String message) {
        // Null or empty messages are dropped without showing anything.
        if (message != null && !message.isEmpty()) {
            Snackbar snackbar = createSnackbar(message, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    public void showSnackBarWithAction(String message, boolean indefinite, int buttonText, View.OnClickListener listener) {
        // When indefinite is true the snackbar stays until its action is tapped or it is
        // dismissed; otherwise it uses the long duration.
        int length = indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG;
        Snackbar snackbar = createSnackbar(message, length);
        snackbar.setAction(buttonText, listener);
        snackbar.show();
    }

    private Snackbar createSnackbar(String message, int length) {
        // Anchors to the first child of the content frame, so the layout must already be set. The
        // snackbar is restyled as black text on a white background at 65% opacity, unlike the
        // plain showSnackBar variants below.
        Snackbar snackbar = Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), message, length);
        View snackBarLayout = snackbar.getView();
        TextView textView = snackBarLayout.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.black));
        snackBarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        snackBarLayout.setAlpha(0.65f);
        return snackbar;
    }

    protected void showErrorWithResource(int resId) {
        showErrorMessage(getString(resId));
    }

    protected void requestForegroundLocationPermission() {
        int permStateFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // Requests only when fine location is not yet granted; the answer arrives in
        // onRequestPermissionsResult under REQUEST_FOREGROUND_PERMISSION_LOCATION.
        if (permStateFine != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, Constants.REQUEST_FOREGROUND_PERMISSION_LOCATION);
        }
    }

    protected void requestBackgroundLocationPermission() {
        // Background location permission is only required for Android 10+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        int permState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (permState != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains it first. Its positive
            // button requests the permission, and the neutral button just closes the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // Above Android 10 the button uses the system's own label for the background
                // option; on Android 10 itself it falls back to the app's settings string.
                CharSequence backgroundPermissionOptionLabel = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? getPackageManager().getBackgroundPermissionOptionLabel() : getString(R.string.action_settings);

                new AlertDialog.Builder(this)
                        .setMessage(R.string.background_location_permission_rationale)
                        .setPositiveButton(backgroundPermissionOptionLabel, (dialog, which) -> doRequestBackgroundLocationPermission())
                        .setNeutralButton(R.string.no_thanks, null)
                        .show();
            } else {
                // No rationale is needed, so the system prompt is shown directly.
                doRequestBackgroundLocationPermission();
            }
        }
    }

    private void doRequestBackgroundLocationPermission() {
        // The result comes back under request code 1 rather than a Constants value.
        ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                1);
    }

    protected void requestContactPermission() {
        int permState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permState != PackageManager.PERMISSION_GRANTED) {
            // Only asked when contacts access is missing; results use REQUEST_PERMISSION_CONTACT.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, Constants.REQUEST_PERMISSION_CONTACT);
        }
    }

    public void goToSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Opens this app's details page in system settings. NO_HISTORY and EXCLUDE_FROM_RECENTS
        // keep that screen out of the back stack and the recent-apps list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    protected boolean verifyPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // Any result other than SUCCESS returns false. The resolution dialog is shown only when
        // the user can fix the problem; otherwise false is returned with nothing shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode, Constants.REQUEST_PLAY_SERVICES_RESOLUTION).show();
            }
            return false;
        }
        return true;
    }

    protected AlertDialog makeDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.alerts_dialog_ok), onClickListener);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Variant with only an OK button and no title or message; callers set those on the returned
     * dialog.
     */
    protected AlertDialog makeDialog(DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(getString(R.string.alerts_dialog_ok), onClickListener);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    protected Configuration getConfiguration() {
        // Rereads preferences on every call and replaces the cached field. When nothing is stored
        // it substitutes an empty Configuration, so the result is never null.
        config = SharedPreferenceUtils.getConfiguration(this);
        if (config == null) {
            config = new Configuration();
        }
        return config;
    }

    protected void initProgressBar() {
        ViewGroup viewGroup = ( ViewGroup ) this.findViewById( android.R.id.content).getRootView();
        // Inflated with no parent and attached to the root view rather than the content frame, so
        // it sits over the whole layout; it stays hidden until showProgress.
        RelativeLayout progressBarLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.include_progress, null);
        progressBar = progressBarLayout.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        viewGroup.addView(progressBarLayout);
    }

    public void saveLog(String title, String message) {
        try {
            if (logger != null) {
                // The account id falls back to an empty string when no account is stored. Any
                // exception from reading credentials or saving is caught and dropped, so a failed
                // log never reaches the caller.
                String userId = SharedPreferenceUtils.getUserCredentials(this).ID;
                Account account = SharedPreferenceUtils.getUserAccount(this);
                String accountId = account != null ? account.id : "";
                logger.saveLog(Log.makeLog(title, message), userId, accountId);
            }
        } catch (Exception e) {
        }
    }

    protected void initBackgroundServices() {
        Timber.i("start background workers");

        // In high-precision mode, location runs as a service only when reporting is enabled.
        // Otherwise it is periodic work. Contact and message sync and the geofences are scheduled in
        // both cases.
        if (SharedPreferenceUtils.isHighPrecisionLocationEnabled(this)) {
            // With high precision on but reporting off, neither the location service nor the
            // periodic location work is started here.
            if (SharedPreferenceUtils.getEnableReporting(this)) {
                LocationUpdatesService.launch(this);
            }
        } else {
            WorkScheduler.scheduleUpdateLocationWork(this);
        }
        WorkScheduler.scheduleSyncContactsWork();
        WorkScheduler.scheduleSyncMessagesWork();
        WorkScheduler.enqueueUpdateGeofencesWork();
    }

    protected void setBackgroundResource(View view, int drawableResId) {
        // setBackground exists only from Jelly Bean (API 16) on; older devices use the earlier
        // setBackgroundDrawable.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(this, drawableResId));
        } else {
            view.setBackground(ContextCompat.getDrawable(this, drawableResId));
        }
    }

    protected void updateTutorialStage() {
        // Advances the stored stage along the sequence 0, 1, 5, 3, 4, 6; for example "5" becomes
        // "3". Any other value, such as "2" or "6", is left unchanged.
        String tutorialStage = TutorialHelper.getTutorialStage(this);
        switch (tutorialStage) {
            case "0":
                TutorialHelper.setTutorialStage("1", this);
                break;
            case "1":
                TutorialHelper.setTutorialStage("5", this);
                break;
            case "3":
                TutorialHelper.setTutorialStage("4", this);
                break;
            case "4":
                TutorialHelper.setTutorialStage("6", this);
                break;
            case "5":
                TutorialHelper.setTutorialStage("3", this);
                break;
        }
    }

    protected void initTutorial() {
        // Each tutorial text is optional: only the views present in the current layout are filled,
        // with strings passed through Utils.fromHtml.
        TextView tutorial6 = findViewById(R.id.tutorial_txt_6);
        if (tutorial6 != null) {
            tutorial6.setText(Utils.fromHtml(getString(R.string.tutorial_6)));
        }
        TextView tutorial7 = findViewById(R.id.tutorial_txt_7);
        if (tutorial7 != null) {
            tutorial7.setText(Utils.fromHtml(getString(R.string.tutorial_7)));
        }
        TextView tutorial2 = findViewById(R.id.tutorial_txt_2);
        if (tutorial2 != null) {
            tutorial2.setText(Utils.fromHtml(getString(R.string.tutorial_2)));
        }
        TextView tutorial3 = findViewById(R.id.tutorial_txt_3);
        if (tutorial3 != null) {
            tutorial3.setText(Utils.fromHtml(getString(R.string.tutorial_3)));
        }
    }

    private void showMassNotification(Intent intent) {
        String title = getString(R.string.notifications_list_row_title);
        // The message, the CIR flag (false when absent) and, only if present, the OID are copied
        // over; the title is always the notification row title string.
        String message = intent.getStringExtra("MASS_NOTIFICATION_MESSAGE");
        Intent massNotificationFormIntent = new Intent(this, PaceMassNotificationActivity.class);
        massNotificationFormIntent.putExtra("MASS_NOTIFICATION_TITLE", title);
        massNotificationFormIntent.putExtra("MASS_NOTIFICATION_MESSAGE", message);
        massNotificationFormIntent.putExtra("MASS_NOTIFICATION_CIR", intent.getBooleanExtra("MASS_NOTIFICATION_CIR", false));
        if(intent.hasExtra("MASS_NOTIFICATION_OID"))
            massNotificationFormIntent.putExtra("MASS_NOTIFICATION_OID", intent.getStringExtra("MASS_NOTIFICATION_OID"));
        // Started for result so that onActivityResult can show the matching success or failure
        // alert.
        startActivityForResult(massNotificationFormIntent, Constants.REQUEST_MN_DIALOG);
    }

    protected Observable<JSONObject> readDeepLinkParameters() {
        // The referring parameters are read at the moment this method is called, not on
        // subscription, and that single value is emitted to each subscriber.
        return Observable.just(Branch.getInstance(getApplicationContext()).getLatestReferringParams());
    }

    protected void showSnackBar(View view, int stringResId) {
        // The -1 button text never reaches setAction, because the action is only set when a
        // listener is given.
        showSnackBar(view, getString(stringResId), null, -1);
        }

    protected void showSnackBar(View view, String message) {
        showSnackBar(view, message, null, -1);
    }

    protected void showSnackBar(View view, int stringResId, View.OnClickListener buttonListener, int buttonText) {
        showSnackBar(view, getString(stringResId), buttonListener, buttonText);
    }

    protected void showSnackBar(View view, String message, View.OnClickListener buttonListener, int buttonText) {
        // Unlike createSnackbar, these variants use the caller's view and default styling, with a
        // short duration.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
        if (buttonListener != null) {
            snackbar.setAction(buttonText, buttonListener);
        }
        snackbar.show();
    }

    protected void showIndefiniteSnackBar(View view, String message, View.OnClickListener buttonListener, int buttonText) {
        // Stays on screen until it is dismissed or its action is tapped.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        if (buttonListener != null) {
            snackbar.setAction(buttonText, buttonListener);
        }
        snackbar.show();
    }

}
