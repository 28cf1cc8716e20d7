package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.GeofenceApi
import io.zalderel.droid.beacon.entities.Geofence
import javax.inject.Inject
import rx.Observable

/**
 * Client to communicate with [GeofenceApi].
 *
 * @property api API for retrieving content
 */
class GeofenceClient : Any() {

    @Inject
    internal lateinit var api: GeofenceApi

    init {
        BeaconApp.get().appComponent.inject(this)
    }

    /**
     * Get geofences
     * @return [List] of geofences
     */
    fun getGeofences(): Observable<List<Geofence>> {
        // These arguments are fixed, so every call requests the same set regardless of the caller.
        return api.getGeofences(40000, "0,0")
    }

    /**
     * Reports entering or exiting a geofence
     * @return true if sent successfully
     */
    fun trip(entering: Boolean, reportId: String): Observable<Boolean> {
        // The trip is reported with the literal event names "enter" or "exit".
        val event = if (entering) "enter" else "exit"
        return api.trip(reportId, event)
            .map { response -> !response.isError }
    }

}
