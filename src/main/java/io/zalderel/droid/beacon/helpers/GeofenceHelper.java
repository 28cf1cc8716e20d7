/*
 * Builds Play Services geofences: a circle around the given point that never expires and fires
 * both on entering and on leaving, with its radius held to a minimum.
 */
package io.zalderel.droid.beacon.helpers;

import com.google.android.gms.location.Geofence;

public class GeofenceHelper {

    public static final String TAG = "GeofenceTrackService";

    public static final float MIN_RADIUS = 100f;

    /**
     * A radius below MIN_RADIUS is raised to it, so 50f gives a 100 m circle while 250f stays 250
     * m.
     */
    public static Geofence makeGeofence(double latitude, double longitude, float radius, String requestId) {
        return new Geofence.Builder()
                .setRequestId(requestId) // Geofence ID
                .setCircularRegion(latitude, longitude, radius > MIN_RADIUS ? radius : MIN_RADIUS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }
}
