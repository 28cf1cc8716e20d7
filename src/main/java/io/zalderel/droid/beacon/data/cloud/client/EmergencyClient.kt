package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.EmergencyApi
import javax.inject.Inject
import rx.Observable

/**
 * Client to communicate with [EmergencyApi].
 *
 * @property api API for retrieving content
 */
class EmergencyClient : Any() {

    @Inject
    internal lateinit var api: EmergencyApi

    init {
        // Injection at construction fills api before either post can run.
        BeaconApp.get().appComponent.inject(this)
    }

    /**
     * Posts an emergency for a phone number
     * @param phoneNumber phone number
     * *
     * @return true if sent successfully
     */
    fun postEmergency(phoneNumber: String): Observable<Boolean> {
        // Success is a successful HTTP answer; an error answer or a failed call gives false.
        return api.postEmergency(phoneNumber).map { response -> response.response()?.isSuccessful == true }
    }

    /**
     * Puts a panic alert
     * @return true if sent successfully
     */
    fun putAlert(): Observable<Boolean> {
        // The panic flag is sent as the string "1" in a one-entry map.
        return api.putAlert(mapOf("panicked" to "1"))
            .map { response -> response.response()?.isSuccessful == true }
    }

}
