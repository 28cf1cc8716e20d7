/*
 * Uploads the locally stored contacts that are not yet synced, tagging each with the stored user
 * ID, and returns retry on any error so WorkManager runs it again.
 */
package io.zalderel.droid.beacon.workers

import android.content.Context

import androidx.work.WorkerParameters

import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.domain.contacts.CreateContactUseCase
import io.zalderel.droid.beacon.domain.contacts.FetchDBContactsUseCase

import rx.Observable
import rx.Single
import rx.schedulers.Schedulers

import timber.log.Timber

class SyncContactsWorker(
    context: Context,
    params: WorkerParameters
) : BaseRxWorker(context, params) {

    override fun createWork(): Single<Result> {
        Timber.i("Run SyncContactsWorker")

        val userId = SharedPreferenceUtils.getUserCredentials(applicationContext)?.ID

        return FetchDBContactsUseCase()
            .apply { setNotSyncedOnly(true) }
            .execute()
            .subscribeOn(Schedulers.io())
            .flatMap { Observable.from(it) }
            .flatMap { CreateContactUseCase(it, userId).execute() }
            .toList()
            .toSingle()
            .doOnSuccess { Timber.d("Synced ${it.size} contacts") }
            .map { Result.success() }
            .onErrorReturn { Result.retry() }
    }
}
