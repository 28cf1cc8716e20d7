/*
 * Runs the geofence sync as a WorkManager task; RxJava's toSingle errors unless exactly one item
 * arrives, so an empty or multi-item sync reports failure, as does any error.
 */
package io.zalderel.droid.beacon.workers

import android.content.Context

import androidx.work.WorkerParameters

import io.zalderel.droid.beacon.domain.location.geofences.SyncGeofencesUseCase

import rx.Single

class UpdateGeofencesWorker(
    context: Context,
    workerParams: WorkerParameters
) : BaseRxWorker(context, workerParams) {

    override fun createWork(): Single<Result> {
        return SyncGeofencesUseCase(applicationContext)
            .execute()
            .toSingle()
            .map { Result.success() }
            .onErrorReturn { Result.failure() }
    }
}
