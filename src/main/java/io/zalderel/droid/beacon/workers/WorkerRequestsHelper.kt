/*
 * Builds the WorkManager requests that WorkScheduler enqueues, with one factory per worker, each
 * returning the request paired with a tag in a RequestContainer. The tags are the workers' fully
 * qualified class names. WorkScheduler uses them as unique work names and, for the requests that
 * also add them with addTag, for cancelling and querying. Network-bound jobs require a connected
 * network, and the geofence-event and send-location requests carry input data. The periodic
 * location request derives its period from the saved Configuration.
 */
package io.zalderel.droid.beacon.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkRequest
import com.google.android.gms.location.GeofencingEvent
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.entities.Configuration
import java.math.BigInteger
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import timber.log.Timber

object WorkerRequestsHelper {

    /**
     * qualifiedName is non-null for these named classes, so the !! holds, and each tag equals its
     * worker's class name.
     */
    val PERIODIC_UPDATE_LOCATION_WORKER_TAG = UpdateLocationWorker::class.qualifiedName!!
    val ONE_TIME_SYNC_UNSENT_MESSAGES_WORKER_TAG =
        SyncUnsentMessagesWorker::class.qualifiedName!!
    val ONE_TIME_SYNC_CONTACTS_WORKER_TAG = SyncContactsWorker::class.qualifiedName!!
    val ONE_TIME_UPDATE_GEOFENCE_WORKER_TAG = UpdateGeofencesWorker::class.qualifiedName!!
    val ONE_TIME_SEND_LOCATION_WORKER_TAG = SendLocationWorker::class.qualifiedName!!
    val ONE_TIME_PROCESS_GEOFENCING_EVENT_WORKER_TAG =
        ProcessGeofencingEventWorker::class.qualifiedName!!

    @JvmStatic
    fun makeGeofencesUpdateRequest(): RequestContainer<OneTimeWorkRequest> {
        // The geofence update runs only when the battery is not low and a network is connected.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val tag = ONE_TIME_UPDATE_GEOFENCE_WORKER_TAG
        val request = OneTimeWorkRequest.Builder(UpdateGeofencesWorker::class.java)
            .setConstraints(constraints)
            .addTag(tag)
            .build()

        return RequestContainer(tag, request)
    }

    @JvmStatic
    fun makeLocationUpdateRequest(context: Context): RequestContainer<PeriodicWorkRequest> {
        // Resets the stored location tick count to -1 every time the periodic request is rebuilt,
        // before the new period is worked out.
        SharedPreferenceUtils.saveLocationTickCount(-1, context);
        val configuration = getConfiguration(context)
        // The period is the greatest common divisor of the report and sample rates, so both rates
        // are whole multiples of it. For example, a report rate of 300 s and a sample rate of 120
        // s give 60 s, and equal rates give that rate. WorkManager raises periods below its
        // minimum periodic interval up to that minimum.
        val workerPeriod = BigInteger.valueOf(configuration.reportRateSeconds.toLong())
            .gcd(BigInteger.valueOf(configuration.sampleRateSeconds.toLong())).toLong();
        Timber.d("Location updates worker should run every $workerPeriod sec")

        val tag = PERIODIC_UPDATE_LOCATION_WORKER_TAG
        val request =
            PeriodicWorkRequest.Builder(
                UpdateLocationWorker::class.java,
                workerPeriod,
                TimeUnit.SECONDS
            )
                .addTag(tag)
                .build()
        return RequestContainer(tag, request)
    }

    @JvmStatic
    fun makeSyncContactsRequest(): RequestContainer<OneTimeWorkRequest> {
        // The tag is never added with addTag. It serves only as the unique work name, so lookups
        // by tag do not return this work.
        val tag = ONE_TIME_SYNC_CONTACTS_WORKER_TAG
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequest.Builder(SyncContactsWorker::class.java)
            .setConstraints(constraints)
            .build()
        return RequestContainer(tag, request)
    }

    @JvmStatic
    fun makeSyncUnsentMessagesRequest(): RequestContainer<OneTimeWorkRequest> {
        // Same shape as the contacts request: a connected network is required, and the tag is used
        // only as the unique work name.
        val tag = ONE_TIME_SYNC_UNSENT_MESSAGES_WORKER_TAG
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequest.Builder(SyncUnsentMessagesWorker::class.java)
            .setConstraints(constraints)
            .build()
        return RequestContainer(tag, request)
    }

    @JvmStatic
    fun makeGeofenceEventProcessRequest(event: GeofencingEvent): RequestContainer<OneTimeWorkRequest> {
        val tag = ONE_TIME_PROCESS_GEOFENCING_EVENT_WORKER_TAG
        // The worker's own makeInputData turns the event into Data, which holds only plain values,
        // so the request keeps no GeofencingEvent object.
        val request = OneTimeWorkRequest.Builder(ProcessGeofencingEventWorker::class.java)
            .setInputData(ProcessGeofencingEventWorker.makeInputData(event))
            .addTag(tag)
            .build()
        return RequestContainer(tag, request)
    }

    @JvmStatic
    fun makeSendLocationWorkerRequest(
        checkReportingEnabledFlag: Boolean,
        trigger: String?,
        emergency: Boolean
    ): RequestContainer<OneTimeWorkRequest> {
        val tag = ONE_TIME_SEND_LOCATION_WORKER_TAG
        // All three arguments travel as input data under the worker's keys, and a null trigger is
        // stored as a null string value.
        val request = OneTimeWorkRequest.Builder(SendLocationWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putBoolean(
                        SendLocationWorker.CHECK_REPORTING_ENABLED_KEY,
                        checkReportingEnabledFlag
                    )
                    .putString(SendLocationWorker.TRIGGER_KEY, trigger)
                    .putBoolean(SendLocationWorker.EMERGENCY_KEY, emergency)
                    .build()
            )
            .addTag(tag)
            .build()
        return RequestContainer(tag, request)
    }


    /**
     * Falls back to a default Configuration when none is saved, so the period calculation always
     * has rates to work with.
     */
    private fun getConfiguration(context: Context): Configuration {
        val saved = SharedPreferenceUtils.getConfiguration(context)
        return saved ?: Configuration()
    }

    /**
     * Pairs a request with the tag WorkScheduler uses as its unique name, and the data-class
     * toString feeds the scheduling logs. The type bound keeps one-time and periodic requests
     * apart for the matching enqueue helper.
     */
    data class RequestContainer<T : WorkRequest>(val tag: String, val workRequest: T)
}
