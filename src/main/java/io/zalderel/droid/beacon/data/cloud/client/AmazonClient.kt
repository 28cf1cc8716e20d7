/*
 * Holds an AmazonApi that the application component injects into each new instance.
 */
package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.AmazonApi
import javax.inject.Inject

class AmazonClient {

    @Inject
    internal lateinit var amazonApi: AmazonApi

    init {
        // Injection runs at construction, so amazonApi is set before any caller can read it.
        BeaconApp.get().appComponent.inject(this)
    }

}
