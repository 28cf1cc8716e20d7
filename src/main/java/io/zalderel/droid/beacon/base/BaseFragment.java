/*
 * Shared base for the app's fragments, mirroring the activity base. It tracks foreground state,
 * fills the first tutorial text once the view exists, reads the battery level, and offers dialog,
 * configuration, logging and keyboard helpers. The progress listener and logger are never assigned
 * by this class; setProgressListener and subclasses supply them.
 */
package io.zalderel.droid.beacon.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.Log;
import io.zalderel.droid.beacon.ui.home.status.ProgressListener;

public class BaseFragment extends Fragment {

    /**
     * True until onResume, and again from the start of onPause.
     */
    protected boolean paused = true;
    protected ProgressListener progressListener;
    protected Configuration config;
    protected Logger logger;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initTutorial(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
    }

    @Override
    public void onPause() {
        // Set before super.onPause, so code running during the pause already sees the fragment as
        // paused.
        paused = true;

        super.onPause();
    }

    /**
     * Returns the device battery level from 0 up to 100
     * @return battery level or -1 in case of error
     */
    public int getBatteryLevel() {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent batteryStatus = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return -1;
        }

        // Scales the level to a percentage and truncates; for example, level 45 of scale 50 gives
        // 0.9 × 100 = 90.
        return (int) (((float) level / (float) scale) * 100.0f);
    }

    protected AlertDialog makeDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.alerts_dialog_ok), onClickListener);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    protected Configuration getConfiguration() {
        // Cached after the first non-null read. Unlike the activity version it does not refresh
        // afterwards, and it can return null when nothing is stored.
        if (config == null) {
            config = SharedPreferenceUtils.getConfiguration(getContext());
        }
        return config;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    protected void saveLog(String title, String message) {
        // Builds the same record as the activity's saveLog, but here exceptions propagate to the
        // caller.
        if (logger != null) {
            String userId = SharedPreferenceUtils.getUserCredentials(getContext()).ID;
            Account account = SharedPreferenceUtils.getUserAccount(getContext());
            String accountId = account != null ? account.id : "";
            logger.saveLog(Log.makeLog(title, message), userId, accountId);
        }
    }

    protected void hideKeyboard() {
        // Does nothing once detached, or when the activity has no focused view.
        if (!isDetached()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    protected void initTutorial(View view) {
        if (view != null) {
            TextView tutorial1 = view.findViewById(R.id.tutorial_txt_1);
            if (tutorial1 != null) {
                tutorial1.setText(Utils.fromHtml(getString(R.string.tutorial_1)));
            }
        }
    }
}
