/*
 * Replaces the geofences registered with Google Play services under this app's PendingIntent with
 * the given list. execute checks fine location permission first. It then chains removal and
 * addition as Completables built from the client's Task listeners, so addition starts only after
 * removal succeeds, and a failure in either step ends the stream with that error. Both calls build
 * an equivalent PendingIntent, which is how removal finds the fences added by an earlier run.
 */
package io.zalderel.droid.beacon.domain.location.geofences

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import io.zalderel.droid.beacon.domain.UseCase
import io.zalderel.droid.beacon.entities.Geofence
import io.zalderel.droid.beacon.helpers.extensions.haveFineLocationPermission
import io.zalderel.droid.beacon.services.GeofenceTrackIntentService
import rx.Completable
import rx.Observable
import rx.Single
import timber.log.Timber

class UpdateGoogleGeofencesUseCase(private val context: Context, private val geofences: List<Geofence>) :
    UseCase<Unit> {

    companion object {
        private const val REQUEST_CODE = 2000
    }

    override fun execute(): Observable<Unit> {
        // Without permission the update is skipped rather than failed: it logs a warning and still
        // emits Unit, so callers carry on.
        if (!context.haveFineLocationPermission().also {
                if (!it) Timber.w("No location permission")
            }) return Observable.just(Unit)

        return removeGeofences()
            .doOnCompleted { Timber.d("All existing geofences removed from Google") }
            .andThen(addGeofences())
            .doOnCompleted { Timber.d("${geofences.size} submitted to Google") }
            .andThen(Observable.just(Unit))
    }

    private fun removeGeofences(): Completable {
        return Single.fromEmitter<Unit> { observer ->
            LocationServices.getGeofencingClient(context)
                .removeGeofences(getPendingIntent())
                .addOnSuccessListener { observer.onSuccess(Unit) }
                .addOnFailureListener { observer.onError(it) }
            Unit
        }.toCompletable()
    }

    private fun addGeofences(): Completable {
        return Single.fromEmitter<Unit> { observer ->
            val client = LocationServices.getGeofencingClient(context)
            val googleGeofences = geofences.map { it.toGoogle() }
            client.addGeofences(getRequest(googleGeofences), getPendingIntent())
                .addOnSuccessListener { observer.onSuccess(Unit) }
                .addOnFailureListener { observer.onError(it) }
            Unit
        }.toCompletable()
    }

    private fun getPendingIntent(): PendingIntent {
        val intent = Intent(context, GeofenceTrackIntentService::class.java)

        // Each call uses the same service, request code and flag, so the system hands back the
        // matching PendingIntent that removeGeofences looks up.
        return PendingIntent.getService(context,
            REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getRequest(geofences: List<com.google.android.gms.location.Geofence>): GeofencingRequest =
        GeofencingRequest.Builder().apply {
            // Fences whose area already contains the device fire an enter event right after they
            // are registered.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofences(geofences)
        }.build()
}
