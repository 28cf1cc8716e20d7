/*
 * Refreshes the locally stored geofences and then registers that same list with Google geofencing.
 * The Google step starts only after the local save emits.
 */
package io.zalderel.droid.beacon.domain.location.geofences

import android.content.Context
import io.zalderel.droid.beacon.domain.UseCase
import io.zalderel.droid.beacon.entities.Geofence
import rx.Observable
import timber.log.Timber

class SyncGeofencesUseCase(private val context: Context) : UseCase<List<Geofence>> {
    override fun execute(): Observable<List<Geofence>> =
        UpdateLocalGeofencesUseCase()
            .execute()
            .doOnNext { Timber.d("${it.size} geofences saved locally.") }
            .flatMap { geofences ->
                UpdateGoogleGeofencesUseCase(context, geofences).execute().map { geofences }
            }
}
