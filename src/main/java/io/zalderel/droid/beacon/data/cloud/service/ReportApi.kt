/*
 * Declares the report, facility and feed requests. The two map queries take the same viewport and
 * filter arguments, and the two feed queries share the feed path.
 */
package io.zalderel.droid.beacon.data.cloud.service

import io.zalderel.droid.beacon.entities.CreateReportModel
import io.zalderel.droid.beacon.entities.FeedEntry
import io.zalderel.droid.beacon.entities.MapObject
import io.zalderel.droid.beacon.entities.Report
import retrofit2.adapter.rxjava.Result
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface ReportApi {

    /**
     * The fixed alerts=1 stays in the URL and Retrofit appends layers and expand after it. A null
     * layers value is left out.
     */
    @GET("feed?alerts=1")
    fun getAlertsFeed(@Query("layers") filters: String?, @Query("expand") expand: Int): Observable<List<FeedEntry>>

    /**
     * Uses the same six query keys as getReports, but against the facilities path.
     */
    @GET("facilities")
    fun getFacilities(@Query("ne") northEastBounds: String, @Query("sw") southWestBounds: String, @Query("v") showClosed: Int, @Query("cl") cluster: Int, @Query("p") minZoom: Int, @Query("li") layerIds: String): Observable<List<MapObject>>

    @GET("reports/{report_id}")
    fun getReport(@Path("report_id") reportId: String): Observable<Report>

    /**
     * v, cl, p and li carry showClosed, cluster, minZoom and the layer ids.
     */
    @GET("reports")
    fun getReports(@Query("ne") northEastBounds: String, @Query("sw") southWestBounds: String, @Query("v") showClosed: Int, @Query("cl") cluster: Int, @Query("p") minZoom: Int, @Query("li") layerIds: String): Observable<List<MapObject>>

    @POST("reports")
    fun postReport(@Body report: CreateReportModel): Observable<Result<Any>>

    /**
     * Same path as the alerts feed, but without alerts=1 and with a radius added.
     */
    @GET("feed")
    fun getProximityFeed(@Query("layers") layers: String?, @Query("expand") expand: Int, @Query("radius") radius: Int): Observable<List<FeedEntry>>
}
