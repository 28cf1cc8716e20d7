// Stand-in for play-services-location's GeofencingEvent: reads back the event that GeofencingClient (the stand-in) sent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.TRANSITION";
    static final String EXTRA_IDS = "com.google.android.gms.location.stand_in.IDS";
    static final String EXTRA_ERROR = "com.google.android.gms.location.stand_in.ERROR";

    private final int errorCode, transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        // Triggering fences here hold only their request id, with region and transitions left at
        // builder defaults, whereas play-services-location returns the full registered fences.
        if (ids != null) for (String id : ids) triggering.add(new Geofence.Builder().setRequestId(id).build());
    }

    /** Null when the intent carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR))) return null;
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
