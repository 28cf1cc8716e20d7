/*
 * Backs a map screen by wrapping use cases in RxJava Observables. It covers search suggestions,
 * team member locations inside a bounding box, reports and facilities for the selected layers, and
 * a single report by id. Each call builds a fresh use case and returns its observable, so the
 * methods share no state beyond the constants in the companion object.
 */
package io.zalderel.droid.beacon.viewmodel

import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.domain.emergency.FetchAPIFacilitiesUseCase
import io.zalderel.droid.beacon.domain.emergency.FetchAPIReportUseCase
import io.zalderel.droid.beacon.domain.emergency.FetchAPIReportsUseCase
import io.zalderel.droid.beacon.domain.location.FetchBoxedLocationsUseCase
import io.zalderel.droid.beacon.domain.other.SearchUseCase
import io.zalderel.droid.beacon.domain.user.FetchAPILayersUseCase
import io.zalderel.droid.beacon.domain.user.FetchDBLayersUseCase
import io.zalderel.droid.beacon.entities.MapObject
import io.zalderel.droid.beacon.entities.Report
import io.zalderel.droid.beacon.entities.Suggestion
import io.zalderel.droid.beacon.entities.UserLocation
import rx.Observable
import timber.log.Timber

class MapViewModel : ViewModel() {

    fun search(q: String, filters: String?, teams: String?): Observable<List<Suggestion>> {
        // Only non-empty queries of one to three characters are narrowed: "ann" searches users
        // only, while "anna" or an empty query keeps all four TYPES.
        var types = TYPES
        // Short queries only search users
        if (!Utils.isEmpty(q) && q.length <= 3) {
            types = arrayOf<String>("users")
        }
        return SearchUseCase(q, filters, teams, types, RESULT_LIMIT)
                .execute()
                .flatMap { result ->
                    val suggestions = ArrayList<Suggestion>()
                    // Suggestions are merged in a fixed order, users then reports, facilities and
                    // places, whatever the order of TYPES; null groups are skipped.
                    if (result.users != null) suggestions.addAll(result.users!!)
                    if (result.reports != null) suggestions.addAll(result.reports!!)
                    if (result.facilities != null) suggestions.addAll(result.facilities!!)
                    if (result.places != null) suggestions.addAll(result.places!!)
                    Observable.just(suggestions)
                }
    }

    fun fetchTeamLocation(userId: String, teamId: String?, northEast: LatLng,
                          southWest: LatLng): Observable<List<UserLocation>> {
        // Each corner is sent as a "lat,lng" string, for example LatLng(1.5, 2.0) becomes
        // "1.5,2.0".
        return FetchBoxedLocationsUseCase(userId, teamId,
                northEast.latitude.toString() + "," + northEast.longitude,
                southWest.latitude.toString() + "," + southWest.longitude)
                .execute()
    }

    /**
     * Stored layers, or the API's if none are stored, are filtered to the selected ids and grouped
     * by type. Each group starts one fetch, and every fetch receives the full layerIds set rather
     * than only that group's ids. toList waits for all fetches before one flattened list is
     * emitted.
     */
    fun fetchReports(northEast: LatLng, southWest: LatLng, layerIds: Set<String>, cluster: Boolean): Observable<List<MapObject>> {
        // With no layers selected, the observable completes without emitting, so subscribers get
        // no empty list.
        if (layerIds.isEmpty()) {
            return Observable.empty()
        }

        return FetchDBLayersUseCase(emptySet())
                .execute()
                .flatMap { result ->
                    // No stored layers: load them from the API
                    if (result.isEmpty()) {
                        return@flatMap FetchAPILayersUseCase(HashSet<String>()).execute()
                    }
                    Observable.just(result)
                }
                .map { reportLayers ->
                    reportLayers.filter {
                        layerIds.contains(it.layerId)
                    }
                }
                .flatMap { reportLayers ->
                    Observable.from(reportLayers)
                }
                .groupBy { it.type }
                .flatMap { type ->
                    when (type.key) {
                        "facilities" -> return@flatMap FetchAPIFacilitiesUseCase(northEast, southWest, layerIds, cluster)
                                .execute()
                        else -> return@flatMap FetchAPIReportsUseCase(northEast, southWest, layerIds, cluster)
                                .execute()
                    }
                }
                .toList()
                .map { list -> list.flatten() }
                .doOnNext { Timber.d("reports with facilities: " + it) }

    }

    fun findReport(id: String): Observable<Report> {
        return FetchAPIReportUseCase(id)
                .execute()
    }

    companion object {
        /**
         * Passed to SearchUseCase as the result limit.
         */
        private val RESULT_LIMIT = 8
        private val TYPES = arrayOf<String>("users", "facilities", "reports", "google_places")
    }


}
