/*
 * Converts the app's geofence entity into a Google Play services geofence from its center, radius
 * and id.
 */
@file:JvmName("UpdateGoogleGeofencesUseCaseKt")

package io.zalderel.droid.beacon.domain.location.geofences

import com.google.android.gms.location.Geofence
import io.zalderel.droid.beacon.entities.Geofence as BeaconGeofence
import io.zalderel.droid.beacon.helpers.GeofenceHelper

internal fun BeaconGeofence.toGoogle(): Geofence =
    GeofenceHelper.makeGeofence(center.latitude, center.longitude, radius, geofenceId)
