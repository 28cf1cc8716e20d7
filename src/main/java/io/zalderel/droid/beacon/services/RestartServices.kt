/*
 * Restores location reporting after a broadcast, following the stored preferences. With high
 * precision enabled, it launches the foreground service only if reporting is enabled. After boot
 * without high precision, it always schedules periodic location work, and it also enqueues
 * geofence work and syncs the notification widget. For any other action, it reschedules location
 * work only if that work is already scheduled.
 */
package io.zalderel.droid.beacon.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.ui.notifications.NotificationWidgetHelper
import io.zalderel.droid.beacon.workers.WorkScheduler

import java.util.concurrent.ExecutionException

import timber.log.Timber

/**
 * Restarts the location services after boot or an app upgrade (MY_PACKAGE_REPLACED).
 */
class RestartServices : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("RestartServices requested. ")
        // Only the boot-completed action takes this branch; every other action, including ACTION,
        // goes to the else branch.
        if (BOOT_ACTION == intent.action) {
            if (SharedPreferenceUtils.isHighPrecisionLocationEnabled(context)) {
                if(SharedPreferenceUtils.getEnableReporting(context)) {
                    LocationUpdatesService.launch(context)
                }
            } else {
                WorkScheduler.scheduleUpdateLocationWork(context)
            }

            WorkScheduler.enqueueUpdateGeofencesWork()
            NotificationWidgetHelper.syncVisibility(context)

        } else {

            // The caught exceptions are only printed, so a failure leaves any work as it was.
            try {

                if (SharedPreferenceUtils.isHighPrecisionLocationEnabled(context)) {
                    if (SharedPreferenceUtils.getEnableReporting(context)) {
                        LocationUpdatesService.launch(context)
                    }
                } else {
                    if (WorkScheduler.isSendLocationUpdatesScheduled()) {
                        WorkScheduler.scheduleUpdateLocationWork(context)

                    }
                }


            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private const val BOOT_ACTION = Intent.ACTION_BOOT_COMPLETED
        /**
         * Public action string for other callers; onReceive does not compare against it.
         */
        const val ACTION = "RestartServices"
    }
}
