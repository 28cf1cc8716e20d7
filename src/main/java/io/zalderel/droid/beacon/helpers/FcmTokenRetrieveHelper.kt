package io.zalderel.droid.beacon.helpers

import com.google.firebase.iid.FirebaseInstanceId
import kotlin.jvm.JvmStatic
import rx.Observable
import rx.Single

object FcmTokenRetrieveHelper {

    @JvmStatic
    fun requestPushToken(): Observable<String> {
        // Lazy: each subscription asks Firebase again, and emits exactly one token or one error.
        return Single.fromEmitter<String> {emitter->
            FirebaseInstanceId.getInstance().apply {
                instanceId.addOnSuccessListener {
                    emitter.onSuccess(it.token)
                }.addOnFailureListener {
                    emitter.onError(it)
                }
            }
        }.toObservable()
    }
}
