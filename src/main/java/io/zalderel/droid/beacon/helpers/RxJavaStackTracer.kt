package io.zalderel.droid.beacon.helpers

import rx.Observable
import rx.Subscriber
import rx.observers.SafeSubscriber
import rx.plugins.RxJavaObservableExecutionHook

/**
 * Records where an Observable was subscribed, so that an error reaching that subscriber carries
 * the subscription site as its stack trace, with the original error as its cause. Only
 * subscribe() calls (which pass a SafeSubscriber) are traced; operators subscribe upstream with
 * unsafeSubscribe, so operators in between still see the original error.
 */
class RxJavaStackTracer : RxJavaObservableExecutionHook() {

    override fun <T> onSubscribeStart(
        observableInstance: Observable<out T>?,
        onSubscribe: Observable.OnSubscribe<T>
    ): Observable.OnSubscribe<T> {
        return Observable.OnSubscribe<T> { subscriber ->
            if (subscriber is SafeSubscriber<*>) {
                // Taken now, while subscribe() is still on the caller's stack; the frames of RxJava
                // and of this hook are left out.
                val trace = Throwable().stackTrace.dropWhile {
                    it.className.startsWith("rx.") || it.className.startsWith(RxJavaStackTracer::class.java.name)
                }.toTypedArray()
                onSubscribe.call(OperatorTraceOnError<T>(trace).call(subscriber))
            } else {
                onSubscribe.call(subscriber)
            }
        }
    }

    /**
     * Passes items and completion on unchanged and wraps an error in a [TracedException].
     */
    class OperatorTraceOnError<T>(private val trace: Array<StackTraceElement>) : Observable.Operator<T, T> {

        override fun call(child: Subscriber<in T>): Subscriber<in T> = object : Subscriber<T>(child) {
            override fun onNext(t: T) = child.onNext(t)
            override fun onCompleted() = child.onCompleted()
            override fun onError(e: Throwable) = child.onError(TracedException(e, trace))
        }

        class TracedException(cause: Throwable, trace: Array<StackTraceElement>) :
            Throwable("Observable subscribed at (see the cause for the error): $cause", cause) {

            init {
                stackTrace = trace
            }

            /** The error the Observable emitted, unwrapped from any nested traces. */
            fun rootCause(): Throwable {
                var error: Throwable = this
                while (error is TracedException) error = error.cause!!
                return error
            }
        }
    }
}
