/*
 * Declares requests that upload user locations and read the locations of a user or of their
 * teammates.
 */
package io.zalderel.droid.beacon.data.cloud.service

import io.zalderel.droid.beacon.entities.UserLocation
import retrofit2.adapter.rxjava.Result
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

interface LocationApi {
    /**
     * postLocation and postLocations share one path. This one sends a single object plus extra
     * query parameters, and the other sends a list.
     */
    @POST("locations/{user_id}")
     fun postLocation(@Path("user_id") userId: String, @Body location: UserLocation, @QueryMap params: Map<String, String>): Observable<Result<Any>>

    /**
     * t, ne and sw are nullable, and Retrofit leaves out any that is null, so passing null drops
     * that filter from the URL.
     */
    @GET("locations/{user_id}/_teammates")
     fun getTeamLocations(@Path("user_id") userId: String, @Query("t") teamId: String?, @Query("ne") ne: String?, @Query("sw") sw: String?): Observable<List<UserLocation?>>

    @GET("locations/{user_id}")
     fun getUserLocation(@Path("user_id") userId: String): Observable<UserLocation?>

    @POST("locations/{user_id}")
     fun postLocations(@Path("user_id") userId: String, @Body locations: @JvmSuppressWildcards List<UserLocation>): Observable<Result<Any>>
}
