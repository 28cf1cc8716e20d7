package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.LayerApi
import io.zalderel.droid.beacon.entities.Layer
import javax.inject.Inject
import rx.Observable

/**
 * Client to communicate with [LayerApi].
 *
 * @property api API for retrieving content
 */
class LayerClient :
    Any() {

    @Inject
    internal lateinit var api: LayerApi

    init {
        // Injection at construction fills api before getLayers can run.
        BeaconApp.get().appComponent.inject(this)
    }

    /**
     * Get layers
     * @return [List] of layers
     */
    fun getLayers(): Observable<List<Layer>> {
        return api.getLayers()
    }

}
