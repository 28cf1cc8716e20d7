package io.zalderel.droid.beacon.helpers

import com.google.firebase.iid.FirebaseInstanceId
import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import kotlin.jvm.JvmStatic
import rx.Observable
import rx.Single

object FcmTokenRetrieveHelper {

    @JvmStatic
    fun requestPushToken(): Observable<String> {
        // Lazy: each subscription takes the token the messaging service last issued, else asks
        // Firebase again, and emits exactly one token or one error.
        return Single.fromEmitter<String> {emitter->
            SharedPreferenceUtils.getPushToken(BeaconApp.get())?.let { return@fromEmitter emitter.onSuccess(it) }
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
