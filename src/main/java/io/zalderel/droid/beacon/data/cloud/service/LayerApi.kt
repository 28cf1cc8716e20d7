/*
 * Declares one GET that fetches the full layer list without parameters.
 */
package io.zalderel.droid.beacon.data.cloud.service

import io.zalderel.droid.beacon.entities.Layer
import retrofit2.http.GET
import rx.Observable

interface LayerApi {
    @GET("layers")
    fun getLayers(): Observable<List<Layer>>
}
