/*
 * On any broadcast it receives, re-sends the push token through UserViewModel. Errors become false
 * and the result is discarded, so nothing reports success or failure.
 */
package io.zalderel.droid.beacon.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.zalderel.droid.beacon.viewmodel.UserViewModel;

public class AppUpgradeListener extends BroadcastReceiver {

    private static final String TAG = "AppUpgradeListener";
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        pushNewVersion();
    }

    private void pushNewVersion() {
        UserViewModel userViewModel = new UserViewModel(context);
        userViewModel.pushToken().onErrorReturn(f -> false).subscribe();
    }

}
