/*
 * Whatever broadcast it receives, reads the current location-enabled state from Utils and
 * re-broadcasts it as ACTIONS_LOCATION_CHANGE with a LOCATION_ENABLE boolean extra. The contents
 * of the incoming intent are ignored.
 */
package io.zalderel.droid.beacon.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.Utils;

public class LocationServiceStateListener extends BroadcastReceiver {

    private static final String TAG = "LocationStateListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        sendBroadcast(context, Utils.isLocationEnable(context));
    }

    private void sendBroadcast(Context context, boolean enable) {
        Intent intent = new Intent();
        intent.setAction(Constants.ACTIONS_LOCATION_CHANGE);
        intent.putExtra(Constants.LOCATION_ENABLE, enable);
        context.sendBroadcast(intent);

    }

}
