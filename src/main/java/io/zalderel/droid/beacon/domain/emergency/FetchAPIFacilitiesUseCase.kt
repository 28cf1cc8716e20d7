/*
 * Wraps one facilities request, for a bounding box and a set of layer ids, as a use case that
 * returns an Observable.
 */
package io.zalderel.droid.beacon.domain.emergency

import com.google.android.gms.maps.model.LatLng

import io.zalderel.droid.beacon.data.cloud.client.ReportClient
import io.zalderel.droid.beacon.domain.UseCase
import io.zalderel.droid.beacon.entities.MapObject

import rx.Observable

/**
 * FetchAPIFacilitiesUseCase
 * Fetches the facilities of the given layers within the given bounds
 */
class FetchAPIFacilitiesUseCase(
  private val northEast: LatLng,
  private val southWest: LatLng,
  private val layerIds: Set<String>,
  private val cluster: Boolean
) : UseCase<List<MapObject>> {
  override fun execute(): Observable<List<MapObject>> {
    // A new ReportClient is built on each call, and cluster is passed before layerIds.
    return ReportClient().getFacilities(northEast, southWest, cluster, layerIds)
  }
}
