package io.zalderel.droid.beacon.services

import android.app.IntentService
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import io.zalderel.droid.beacon.helpers.GeofenceHelper
import io.zalderel.droid.beacon.workers.WorkScheduler
import timber.log.Timber

/**
 * Receives the geofence transitions that UpdateGoogleGeofencesUseCase registered and hands each enter or exit to
 * ProcessGeofencingEventWorker; the worker does the network and database work.
 */
class GeofenceTrackIntentService : IntentService(GeofenceHelper.TAG) {

    override fun onHandleIntent(intent: Intent?) {
        val event = intent?.let { GeofencingEvent.fromIntent(it) } ?: return
        if (event.hasError()) {
            Timber.tag(GeofenceHelper.TAG).e("Geofencing error %d", event.errorCode)
            return
        }
        when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT ->
                WorkScheduler.enqueueGeofenceEventProcessWorker(event)
        }
    }
}
