/*
 * Supplies Retrofit with adapters by asking an RxJava factory, built with the io scheduler so that
 * calls subscribe there, and wrapping each adapter it finds in BeaconRxJavaCallAdapter. The
 * constructor is private, so create() is the only way to build one.
 */
package io.zalderel.droid.beacon.data.cloud.adapter

import java.lang.reflect.Type

import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory

import rx.schedulers.Schedulers

class BeaconRxJavaCallAdapterFactory private constructor(private val wrappedFactory: RxJavaCallAdapterFactory) : CallAdapter.Factory() {

    override operator fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        val adapter = wrappedFactory.get(returnType, annotations, retrofit)
        // Null means the return type is not an RxJava type, and Retrofit then moves on to its next
        // registered factory.
        return if (adapter != null) {
            BeaconRxJavaCallAdapter(adapter as CallAdapter<Any, Any>)
        } else null

    }

    companion object {
        @JvmStatic
        fun create(): BeaconRxJavaCallAdapterFactory {
            return BeaconRxJavaCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
        }
    }
}
