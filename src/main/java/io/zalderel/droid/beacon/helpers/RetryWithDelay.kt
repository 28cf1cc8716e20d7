/*
 * Turns a stream of errors into a retry signal: each error waits retryDelay and then emits a tick,
 * until retryCount reaches maxRetries and that error is passed on.
 */
package io.zalderel.droid.beacon.helpers

import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Func1

class RetryWithDelay(
        private val maxRetries: Int,
        private val retryDelay: Long,
        private val retryDelayUnit: TimeUnit)
    : Func1<Observable<out Throwable>, Observable<*>> {

    /**
     * Counts errors across every call on this instance and is never reset.
     */
    private var retryCount: Int = 0

    override fun call(attempts: Observable<out Throwable>): Observable<*> {
        return attempts
                .flatMap { throwable ->
                    ++retryCount
                    // With maxRetries 3, errors one and two each retry after the delay and the
                    // third is emitted, so at most two retries happen.
                    if (retryCount < maxRetries) {
                        Observable.timer(retryDelay, retryDelayUnit)
                    } else Observable.error<Any>(throwable)
                }
    }
}
