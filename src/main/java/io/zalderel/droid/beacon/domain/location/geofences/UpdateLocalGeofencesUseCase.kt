/*
 * Replaces the local geofence store with the server's list by clearing the database, fetching the
 * geofences and saving them. Each step starts only after the previous one emits, and deletion
 * happens before the fetch.
 */
package io.zalderel.droid.beacon.domain.location.geofences

import io.zalderel.droid.beacon.data.cloud.client.GeofenceClient
import io.zalderel.droid.beacon.data.db.GeofenceDBManager
import io.zalderel.droid.beacon.domain.UseCase
import io.zalderel.droid.beacon.entities.Geofence
import rx.Observable

class UpdateLocalGeofencesUseCase : UseCase<List<Geofence>> {
    private val client = GeofenceClient()
    private val dbManager = GeofenceDBManager()

    override fun execute(): Observable<List<Geofence>> =
        dbManager.deleteAll()
            .flatMap { client.getGeofences() }
            .flatMap { dbManager.saveAll(it) }
}
