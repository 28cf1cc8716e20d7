/*
 * Passes search queries to an injected SearchApi.
 */
package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.SearchApi
import io.zalderel.droid.beacon.entities.SearchResult
import io.zalderel.droid.beacon.helpers.extensions.nullIfEmpty
import javax.inject.Inject
import rx.Observable

class SearchClient {

    @Inject
    lateinit var api: SearchApi

    init {
        BeaconApp.get().appComponent.inject(this)
    }

    fun getSearch(query: String, types: Array<String>, filters: String, limit: Int, teams: String?): Observable<SearchResult> {
        // Types are joined with commas, so ["report", "team"] becomes "report,team", and teams
        // goes through nullIfEmpty before the call.
        return api.search(query, types.joinToString(","), filters, limit, teams.nullIfEmpty)
    }

}
