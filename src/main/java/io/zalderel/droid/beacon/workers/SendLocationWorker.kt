/*
 * Sends one device location to the server as a background WorkManager task. createWork first
 * applies an optional reporting-enabled gate from the input data. It then gets a single location
 * through getLocation, drops null or null-island fixes, and passes the rest to sendLocation.
 * sendLocation wraps the fix with the stored user credentials and the trigger and emergency
 * inputs. Any error along the chain is logged and turned into a failure result.
 */
package io.zalderel.droid.beacon.workers

import android.content.Context
import android.location.Location

import androidx.work.WorkerParameters

import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.domain.location.SendLocationUseCase
import io.zalderel.droid.beacon.helpers.location.LocationHelper
import io.zalderel.droid.beacon.helpers.location.isNullIsland
import io.zalderel.droid.beacon.helpers.location.toUserLocation

import rx.Observable
import rx.Single

import timber.log.Timber

class SendLocationWorker(
    context: Context,
    params: WorkerParameters
) : BaseRxWorker(context, params) {

    companion object {
        const val EMERGENCY_KEY = "emergency"
        const val TRIGGER_KEY = "trigger"
        const val CHECK_REPORTING_ENABLED_KEY = "check_reporting_enabled"
    }

    override fun createWork(): Single<Result> {
        // The preference is checked only when the caller sets this flag; without it the key
        // defaults to false and the location is sent regardless.
        if (inputData.getBoolean(CHECK_REPORTING_ENABLED_KEY, false) &&
            SharedPreferenceUtils.getEnableReporting(applicationContext).not()
        ) {
            Timber.w("Will not send location because reporting is disabled")
            return Single.just(Result.success())
        }

        // If the filter drops every fix, toCompletable still completes, so the worker reports
        // success without having sent anything.
        return getLocation()
            .filter { it != null && !it.isNullIsland() }
            .flatMap { sendLocation(it) }
            .toCompletable()
            .toSingleDefault(Result.success())
            .onErrorReturn {
                Timber.e(it, "SendLocationWorker failed")
                Result.failure()
            }
    }

    private fun getLocation(): Observable<Location> {
        return LocationHelper.Factory
            .create(
                applicationContext,
                LocationHelper.Settings.PERIODIC_BACKGROUND
            )
            .getSingleLocation(applicationContext)
    }

    private fun sendLocation(location: Location): Observable<Boolean> {
        val (id, key) = SharedPreferenceUtils.getUserCredentials(applicationContext)
            .let { it.ID to it.contentKey }

        val userLocation = location.toUserLocation(
            applicationContext,
            inputData.getString(TRIGGER_KEY),
            true,
            inputData.getBoolean(EMERGENCY_KEY, false)
        )
        return SendLocationUseCase(id, key, userLocation).execute()
    }
}
