package io.zalderel.droid.beacon.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import rx.Single
import rx.Subscription
import rx.schedulers.Schedulers

/**
 * A ListenableWorker whose work is an RxJava 1 [Single], subscribed on the worker's background
 * executor. Its result completes the future; its error fails it. Stopping the work unsubscribes.
 */
abstract class BaseRxWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    private var subscription: Subscription? = null

    abstract fun createWork(): Single<Result>

    override fun startWork(): ListenableFuture<Result> {
        val future = SettableFuture.create<Result>()
        subscription = createWork()
            .subscribeOn(Schedulers.from(backgroundExecutor))
            .subscribe({ future.set(it) }, { future.setException(it) })
        return future
    }

    override fun onStopped() {
        subscription?.unsubscribe()
    }
}
