/*
 * Posts the locally held temporary messages and collects every emission into one list, logging its
 * size; an empty stream counts as success, while any error asks WorkManager to retry.
 */
package io.zalderel.droid.beacon.workers

import android.content.Context

import androidx.work.WorkerParameters

import io.zalderel.droid.beacon.domain.messaging.PostTemporalMessageUseCase

import rx.Single

import timber.log.Timber

class SyncUnsentMessagesWorker(context: Context, params: WorkerParameters) :
    BaseRxWorker(context, params) {

    override fun createWork(): Single<Result> {
        return PostTemporalMessageUseCase()
            .execute()
            .toList()
            .toSingle()
            .doOnSuccess { Timber.d("Posted ${it.size} temporary messages") }
            .map { Result.success() }
            .onErrorReturn { Result.retry() }
    }
}
