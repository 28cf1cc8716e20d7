/*
 * Shows a mass-notification dialog built from intent extras and finishes with a result that
 * carries an operation code. If the check-in request flag is set, the dialog offers check-in and
 * alert buttons that record the chosen operation. If an alert id is present, it offers to open
 * that report or to dismiss. Every dismissal runs performOperation, which finishes at once when
 * offline or when no operation was chosen; otherwise it hands the operation to the presenter, and
 * operationResult then sets the result and finishes.
 */
package io.zalderel.droid.beacon.ui.pmn;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.ui.home.map.ReportDetailActivity;
import io.zalderel.droid.beacon.workers.WorkScheduler;

public class PaceMassNotificationActivity extends BaseActivity implements MassNotificationContract.View {

    /**
     * The code of the chosen operation goes back in the result extra; OPERATION_OFFLINE is used
     * only when there is no connection.
     */
    private static final int OPERATION_NONE = 0;
    private static final int OPERATION_CHECK = 1;
    private static final int OPERATION_ALERT = 2;
    private static final int OPERATION_OFFLINE = 3;

    private int operation = OPERATION_NONE;

    private MassNotificationContract.Listener presenter;

    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop finishes the previous presenter, so each start creates a new one and shows the
        // dialog again, unless the earlier dialog is still on screen.
        presenter = new MassNotificationPresenter(this);
        if (alertDialog == null || !alertDialog.isShowing()) {
            showDialog(getIntent());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (presenter != null) {
            presenter.finish();
        }
    }

    @Override
    public void operationResult(int code) {
        // Called for the check-in or the alert result; the first result that arrives finishes the
        // activity.
        finishWithResult(code, operation);
    }

    private void showDialog(Intent intent) {
        // The title and message come from the intent extras, and the default button only dismisses
        // the dialog.
        alertDialog = makeDialog(intent.getStringExtra(Constants.MASS_NOTIFICATION_TITLE),
                intent.getStringExtra(Constants.MASS_NOTIFICATION_MESSAGE),
                                             (dialog, which) -> dialog.dismiss());

        // The flag must be both present and true; a missing extra falls back to the alert-id
        // branch.
        if (intent.hasExtra(Constants.MASS_NOTIFICATION_CIR) &&
                intent.getBooleanExtra(Constants.MASS_NOTIFICATION_CIR, false)) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                  getString(R.string.home_check_button_ok),
                                  (dialog, which) -> {
                                      // The operation is set before dismiss because the dismiss
                                      // listener reads it.
                                      operation = OPERATION_CHECK;
                                      dialog.dismiss();
                                  });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                  getString(R.string.home_alert_button_ok),
                                  (dialog, which) -> {
                                      operation = OPERATION_ALERT;
                                      dialog.dismiss();
                                  });
        } else if (intent.hasExtra(Constants.MASS_NOTIFICATION_OID)) {
            final String alertId = intent.getStringExtra(Constants.MASS_NOTIFICATION_OID);
            // Opening the report leaves operation unset, so when the dialog is dismissed
            // performOperation finishes without calling the presenter.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                  getString(R.string.alerts_dialog_open),
                                  (dialog, which) ->
                                          ReportDetailActivity.launch(this, alertId));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                                  getString(R.string.alerts_dialog_dismiss),
                                  (dialog, which) -> dialog.dismiss());
        }

        alertDialog.setOnDismissListener(dialog -> performOperation());
        alertDialog.show();
    }

    private void performOperation() {
        final String userId;
        final String key;
        boolean hasOperation = operation == OPERATION_CHECK || operation == OPERATION_ALERT;

        // Connectivity is checked first, so even a chosen check-in or alert finishes as
        // RESULT_CANCELED with OPERATION_OFFLINE.
        if (!Utils.isConnected(this)) {
            finishWithResult(Activity.RESULT_CANCELED, OPERATION_OFFLINE);
            return;
        }

        if (!hasOperation) {
            // finish does not return here; the presenter calls below are skipped because no
            // operation is set, but pingLocation still runs.
            finish();
        }

        if (presenter != null) {
            userId = SharedPreferenceUtils.getUserCredentials(this).ID;
            key = SharedPreferenceUtils.getUserCredentials(this).contentKey;

            if (operation == OPERATION_CHECK) {
                // No location is passed, so the presenter skips its location upload.
                presenter.check(userId, key, null);
            } else if (operation == OPERATION_ALERT) {
                presenter.alert(userId, key, null);
            }
        }

        // A location ping is queued whenever the device is connected, whichever operation was
        // chosen.
        pingLocation();
    }

    private void finishWithResult(int code, int operationResult) {
        // Only a check-in that returned RESULT_OK clears the stored check-in-requested flag; an
        // alert or a cancelled check-in leaves it as it was.
        if (operationResult == OPERATION_CHECK && code == Activity.RESULT_OK) {
            SharedPreferenceUtils.saveCheckInRequested(Constants.CIR_OFF, this);
        }

        Intent intent = new Intent();
        intent.putExtra(Constants.MASS_NOTIFICATION_RESULT, operationResult);
        setResult(code, intent);

        finish();
    }

    private void pingLocation() {
        WorkScheduler.enqueueSendLocationWorker(true, "pr", false);
    }
}
