/*
 * Wraps another Retrofit call adapter so that an UnknownHostException does not fail an RxJava
 * result. An Observable completes empty, a Completable completes, and a Single resumes from an
 * empty source. Every other error is passed on unchanged. Adapted values of any other type are
 * returned exactly as the wrapped adapter built them.
 */
package io.zalderel.droid.beacon.data.cloud.adapter

import java.lang.reflect.Type

import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.CallAdapter

import rx.Completable
import rx.Observable
import rx.Single
import rx.functions.Func1

internal class BeaconRxJavaCallAdapter<R> constructor(private val wrappedAdapter: CallAdapter<R, *>) : CallAdapter<R, Any> {

    /**
     * Delegated, so Retrofit converts the body to the same type the wrapped adapter expects.
     */
    override fun responseType(): Type {
        return wrappedAdapter.responseType()
    }

    override fun adapt(call: Call<R>): Any {
        var adapted: Any = wrappedAdapter.adapt(call)

        // Unknown host errors end the stream quietly instead of failing it
        if (adapted is Observable<*>) {
            // Only UnknownHostException is swallowed. Timeouts and HTTP errors still reach the
            // subscriber.
            adapted = (adapted as Observable<Any?>).onErrorResumeNext(Func1<Throwable, Observable<Any?>> { throwable ->
                if (throwable is UnknownHostException) {
                    Observable.empty<Any?>()
                } else {
                    Observable.error<Any?>(throwable)
                }
            })
        } else if (adapted is Single<*>) {
            adapted = (adapted as Single<Any?>).onErrorResumeNext(Func1<Throwable, Single<Any?>> { throwable ->
                if (throwable is UnknownHostException) {
                    Observable.empty<Any?>().toSingle()
                } else {
                    Single.error<Any?>(throwable)
                }
            })
        } else if (adapted is Completable) {
            // For a Completable, an unknown host counts as success: complete() is returned instead
            // of the error.
            adapted = (adapted as Completable).onErrorResumeNext(Func1<Throwable, Completable> { throwable ->
                if (throwable is UnknownHostException) {
                    Completable.complete()
                } else {
                    Completable.error(throwable)
                }
            })
        }

        return adapted
    }
}
