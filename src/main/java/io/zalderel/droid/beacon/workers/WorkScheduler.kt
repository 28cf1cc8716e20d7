/*
 * Schedules the app's background jobs through WorkManager. Each public method gets a
 * RequestContainer from WorkerRequestsHelper and passes it to one of three private helpers: a
 * plain enqueue, a unique one-time enqueue, or a unique periodic enqueue. Both unique helpers use
 * the container's tag as the work name and replace older work. The periodic location job is also
 * cancelled and queried by that same tag. Every call goes through the no-argument
 * WorkManager.getInstance(), so WorkManager must be initialized before any of these methods run.
 */
package io.zalderel.droid.beacon.workers

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.location.GeofencingEvent
import io.zalderel.droid.beacon.workers.WorkerRequestsHelper.PERIODIC_UPDATE_LOCATION_WORKER_TAG
import io.zalderel.droid.beacon.workers.WorkerRequestsHelper.RequestContainer
import io.zalderel.droid.beacon.workers.WorkerRequestsHelper.makeGeofenceEventProcessRequest
import io.zalderel.droid.beacon.workers.WorkerRequestsHelper.makeGeofencesUpdateRequest
import io.zalderel.droid.beacon.workers.WorkerRequestsHelper.makeLocationUpdateRequest
import io.zalderel.droid.beacon.workers.WorkerRequestsHelper.makeSendLocationWorkerRequest
import io.zalderel.droid.beacon.workers.WorkerRequestsHelper.makeSyncContactsRequest
import io.zalderel.droid.beacon.workers.WorkerRequestsHelper.makeSyncUnsentMessagesRequest
import java.util.concurrent.ExecutionException
import kotlin.jvm.JvmStatic
import timber.log.Timber

object WorkScheduler {

    /**
     * Builds the periodic location request, which also resets the stored tick count, and enqueues
     * it uniquely with REPLACE, so calling this again swaps the running schedule for one with a
     * newly computed period.
     */
    @JvmStatic
    fun scheduleUpdateLocationWork(context: Context): Operation {
        val workRequestContainer = makeLocationUpdateRequest(context)
        return enqueueUniquePeriodicWork(workRequestContainer)
    }

    /**
     * This is a plain enqueue, not a unique one: each call adds another send request, so several
     * can be queued at once, and a null trigger is passed through unchanged.
     */
    @JvmStatic
    fun enqueueSendLocationWorker(
        checkReportingEnabledFlag: Boolean,
        trigger: String?,
        emergency: Boolean
    ): Operation {
        val workRequestContainer = makeSendLocationWorkerRequest(
            checkReportingEnabledFlag,
            trigger,
            emergency
        )
        return enqueueWork(workRequestContainer)

    }

    /**
     * Unique with REPLACE, so a pending or running geofence update is cancelled in favour of this
     * one, and calls made back to back collapse into the last request.
     */
    @JvmStatic
    fun enqueueUpdateGeofencesWork(): Operation {
        val workRequestContainer = makeGeofencesUpdateRequest()
        return enqueueUniqueWork(workRequestContainer)
    }

    /**
     * Each geofencing event gets its own plain request, so events that arrive close together are
     * all processed instead of replacing each other.
     */
    @JvmStatic
    fun enqueueGeofenceEventProcessWorker(event: GeofencingEvent): Operation {
        val workRequestContainer = makeGeofenceEventProcessRequest(event)
        return enqueueWork(workRequestContainer)
    }

    @JvmStatic
    fun scheduleSyncContactsWork(): Operation {
        val workRequestContainer = makeSyncContactsRequest()
        return enqueueUniqueWork(workRequestContainer)
    }

    @JvmStatic
    fun scheduleSyncMessagesWork(): Operation {
        val workRequestContainer = makeSyncUnsentMessagesRequest()
        return enqueueUniqueWork(workRequestContainer)
    }

    /**
     * Matches by tag, which the periodic location request adds, so this stops the schedule set up
     * by scheduleUpdateLocationWork.
     */
    @JvmStatic
    fun cancelUpdateLocationWork(): Operation {
        return WorkManager.getInstance().cancelAllWorkByTag(
            PERIODIC_UPDATE_LOCATION_WORKER_TAG
        )
    }

    private fun enqueueWork(request: RequestContainer<OneTimeWorkRequest>): Operation {
        // In a fresh Throwable's trace, index 0 is this helper and index 1 is the public method
        // that called it, so index 2 logs the frame above that.
        Timber.i("Enqueue $request from ${Throwable().stackTrace[2]}")
        return WorkManager.getInstance().enqueue(request.workRequest)
    }

    private fun enqueueUniqueWork(request: RequestContainer<OneTimeWorkRequest>): Operation {
        Timber.i("Schedule $request from ${Throwable().stackTrace[2]}")
        // The container's tag serves as the unique work name, and REPLACE cancels any unfinished
        // work already held under that name before enqueuing this request.
        return WorkManager.getInstance().enqueueUniqueWork(
            request.tag,
            ExistingWorkPolicy.REPLACE,
            request.workRequest
        )
    }

    private fun enqueueUniquePeriodicWork(request: RequestContainer<PeriodicWorkRequest>): Operation {
        Timber.i("Schedule $request from ${Throwable().stackTrace[2]}")
        return WorkManager.getInstance().enqueueUniquePeriodicWork(
            request.tag,
            ExistingPeriodicWorkPolicy.REPLACE,
            request.workRequest
        )
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun isSendLocationUpdatesScheduled(): Boolean {
        return isScheduled(PERIODIC_UPDATE_LOCATION_WORKER_TAG)
    }


    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    private fun isScheduled(requestTag: String): Boolean {
        // get() blocks the calling thread until WorkManager answers. Only work with this tag that
        // is not finished counts, so cancelled or finished work gives false.
        return WorkManager.getInstance().getWorkInfosByTag(requestTag).get().any { !it.state.isFinished }
    }
}
