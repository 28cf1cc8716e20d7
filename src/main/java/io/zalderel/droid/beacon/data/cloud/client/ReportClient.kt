/*
 * Forwards map, report and feed requests to an injected ReportApi, turning Kotlin arguments into
 * the flat query values that interface takes. The api field is filled by the app component in
 * init, so every method can use it as soon as the constructor returns.
 */
package io.zalderel.droid.beacon.data.cloud.client

import com.google.android.gms.maps.model.LatLng
import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.ReportApi
import io.zalderel.droid.beacon.entities.CreateReportModel
import io.zalderel.droid.beacon.entities.FeedEntry
import io.zalderel.droid.beacon.entities.MapObject
import io.zalderel.droid.beacon.entities.Report
import rx.Observable
import javax.inject.Inject

class ReportClient {

    @Inject
    lateinit var api: ReportApi

    init {
        BeaconApp.get().appComponent.inject(this)
    }

    /**
     * Each corner becomes a "latitude,longitude" string, e.g. (52.5, 13.4) gives "52.5,13.4".
     * Layer ids are joined with commas in the set's iteration order, and an empty set gives an
     * empty string. showClosed and minZoom are fixed for every call.
     */
    fun getReports(northEast: LatLng, southWest: LatLng, cluster: Boolean, layerIds: Set<String>): Observable<List<MapObject>> {
        return api.getReports(
            northEastBounds = "${northEast.latitude},${northEast.longitude}",
            southWestBounds = "${southWest.latitude},${southWest.longitude}",
            showClosed = 1,
            cluster = if (cluster) 1 else 0,
            minZoom = 6,
            layerIds = layerIds.joinToString(",")
        )
    }

    fun getReport(reportId: String): Observable<Report> {
        return api.getReport(reportId)
    }

    /**
     * Emits a success flag, true only when the server accepted the report.
     */
    fun postReport(report: CreateReportModel): Observable<Boolean> {
        return api.postReport(report)
            .map { it.response()?.isSuccessful == true }
    }

    fun getFacilities(northEast: LatLng, southWest: LatLng, cluster: Boolean, layerIds: Set<String>): Observable<List<MapObject>> {
        // Builds the same query as getReports, sent to the facilities endpoint instead.
        return api.getFacilities(
            northEastBounds = "${northEast.latitude},${northEast.longitude}",
            southWestBounds = "${southWest.latitude},${southWest.longitude}",
            showClosed = 1,
            cluster = if (cluster) 1 else 0,
            minZoom = 6,
            layerIds = layerIds.joinToString(",")
        )
    }

    /**
     * The expand flag is sent as 1 or 0, while layers goes through as given, null included.
     */
    fun getAlertsFeed(layers: String?, expand: Boolean): Observable<List<FeedEntry>> = api.getAlertsFeed(layers, if (expand) 1 else 0)
    fun getProximityFeed(layers: String?, expand: Boolean, radius: Int): Observable<List<FeedEntry>> = api.getProximityFeed(layers, if (expand) 1 else 0, radius)

}
