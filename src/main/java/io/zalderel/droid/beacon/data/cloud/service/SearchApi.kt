/*
 * Declares one search request. loc=1 and expand=1 are fixed in the path, and the team filter is
 * dropped from the URL when it is null.
 */
package io.zalderel.droid.beacon.data.cloud.service

import io.zalderel.droid.beacon.entities.SearchResult
import retrofit2.http.GET
import retrofit2.http.Query
import rx.Observable

interface SearchApi {
    @GET("objects?loc=1&expand=1")
    fun search(@Query("q") query: String, @Query("types") typeFilter: String, @Query("layers") layerFilter: String, @Query("max_overall") maxOverall: Int, @Query("teams") teamFilter: String?): Observable<SearchResult>
}
