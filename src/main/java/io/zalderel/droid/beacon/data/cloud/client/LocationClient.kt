package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.data.cloud.service.LocationApi
import io.zalderel.droid.beacon.entities.UserLocation
import io.zalderel.droid.beacon.helpers.extensions.nullIfEmpty
import javax.inject.Inject
import rx.Observable

/**

 * @property api Client api
 */
class LocationClient {

    @Inject
    internal lateinit var api: LocationApi

    init {
        BeaconApp.get().appComponent.inject(this)
    }

    fun getBoxedLocations(userId: String, teamId: String?, ne: String, sw: String): Observable<List<UserLocation?>> {
        // An empty teamId is sent as null, the same as passing no team. The two trailing arguments
        // are always null here.
        return api.getTeamLocations(userId, teamId.nullIfEmpty, null, null)
    }

    /**
     * Gets a team's locations

     * @param userId Id of user
     * *
     * @param teamId Id of team
     * *
     * @return [List] of locations
     */
    fun getTeamLocations(userId: String, teamId: String?): Observable<List<UserLocation?>> {
        // An empty teamId is treated as absent and sent as null.
        return api.getTeamLocations(userId, teamId.nullIfEmpty, null, null)
    }

    /**
     * Gets a user's locations

     * @param userId Id of user
     * *
     * @return user's location
     */
    fun getUserLocation(userId: String): Observable<UserLocation?> {
        return api.getUserLocation(userId)
    }

    /**
     * Posts a user's locations

     * @param userId        Id of user
     * *
     * @param contentKey    Content key
     * *
     * @param locations     locations to post
     * *
     * @return true if location successfully posted
     */
    fun postLocations(userId: String, contentKey: String?, locations: List<UserLocation>): Observable<Boolean> {
        // Locations rejected by Utils.isNullIsland for this contentKey are dropped before posting.
        val cleanedLocations = locations.filter { !Utils.isNullIsland(it, contentKey) }
        // When every location was dropped, or the list was empty, this emits false and no request
        // is sent.
        return if (cleanedLocations.isEmpty()) {
            Observable.just(false)
        } else {
            api.postLocations(userId, cleanedLocations).map { response -> response.response()?.isSuccessful == true }
        }
    }

    /**
     * Posts a user's location

     * @param userId        Id of user
     * *
     * @param contentKey    Content key
     * *
     * @param location      location to post
     * *
     * @param params        params
     * *
     * @return true if location successfully posted
     */
    @JvmOverloads
    fun postLocation(userId: String, contentKey: String?, location: UserLocation?, params: Map<String, String> = mapOf()): Observable<Boolean> {
        // A null location, or one rejected by isNullIsland, emits false without any network call.
        if (location == null || Utils.isNullIsland(location, contentKey)) {
            return Observable.just(false)
        }

        // params defaults to an empty map, so the two-argument Java overload sends no extra
        // parameters.
        return api.postLocation(userId, location, params).map { response -> response.response()?.isSuccessful == true }

    }

}
