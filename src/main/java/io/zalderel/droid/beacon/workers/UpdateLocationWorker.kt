/*
 * Runs the location update use case as a WorkManager task.
 */
package io.zalderel.droid.beacon.workers

import android.content.Context

import androidx.work.WorkerParameters

import io.zalderel.droid.beacon.domain.location.UpdateLocationUseCase

import rx.Single

import timber.log.Timber

class UpdateLocationWorker(
    context: Context,
    workerParams: WorkerParameters
) : BaseRxWorker(context, workerParams) {

    override fun createWork(): Single<Result> {
        Timber.i("Run update location worker")
        return UpdateLocationUseCase(applicationContext)
            .execute()
            .toSingle()
            .map { Result.success() }
            .onErrorReturn {
                Timber.e(it, "Error executing location update")
                Result.failure()
            }
    }
}
