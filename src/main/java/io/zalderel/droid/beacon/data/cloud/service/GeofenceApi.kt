/*
 * Declares requests that fetch geofences near a point and that report a geofence event for a
 * report.
 */
package io.zalderel.droid.beacon.data.cloud.service

import io.zalderel.droid.beacon.entities.Geofence
import retrofit2.adapter.rxjava.Result
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface GeofenceApi {
    @GET("reports/private/geofences")
     fun getGeofences(@Query("within") meters: Int, @Query("near") coordinates: String): Observable<List<Geofence>>

    /**
     * No body is sent, so the report id and the event name in the path carry the whole request.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("alerts/geofence/{report_id}/{event}")
     fun trip(@Path("report_id") reportId: String, @Path("event") event: String): Observable<Result<Any>>
}
