/*
 * Handles the notification's stop action by turning high precision off. It then stops the
 * foreground service, which waits out the five-second minimum after launch, schedules periodic
 * location work instead and shows a toast.
 */
package io.zalderel.droid.beacon.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import io.zalderel.droid.beacon.R
import io.zalderel.droid.beacon.base.Constants
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.workers.WorkScheduler

class StopHighPrecisionLocationUpdatesReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The preference is cleared first, so a later RestartServices run takes the periodic-work
        // path instead of relaunching the service.
        SharedPreferenceUtils.setHighPrecisionLocationEnabled(false, context)
        LocationUpdatesService.stop(context)
        WorkScheduler.scheduleUpdateLocationWork(context)
        Toast.makeText(context, R.string.toast_turn_on_high_precision_location_again, Toast.LENGTH_LONG).show()
    }

    companion object {
        @JvmStatic
        fun getIntent(context: Context): Intent {
            val intent = Intent(context, StopHighPrecisionLocationUpdatesReceiver::class.java)
            // Sets the action from the shared constant.
            intent.action = Constants.STOP_HIGH_PRECISION_LOCATION_TRACKING
            return intent
        }
    }
}
