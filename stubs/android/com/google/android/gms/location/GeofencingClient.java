/*
 * Stand-in for play-services-location's GeofencingClient, whose geofencing runs inside Google Play services. It acts
 * as the device does: it keeps the registered fences and, when the platform LocationManager reports a fix that enters
 * or leaves a fence, sends that fence's PendingIntent with the event that GeofencingEvent.fromIntent reads back.
 * Only the members the app calls; Tasks come from play-services-tasks.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {

    private static final Map<Context, GeofencingClient> CLIENTS = new WeakHashMap<>();

    /** A registered fence: where it sends its events, when it expires and whether the device was last inside. */
    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        final long expiresAt;
        Boolean inside;
        final boolean initialEnter;

        Fence(Geofence geofence, PendingIntent intent, int initialTrigger) {
            this.geofence = geofence;
            this.intent = intent;
            this.expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + geofence.expirationDuration;
            this.initialEnter = (initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
        }
    }

    private final Context context;
    private final List<Fence> fences = new ArrayList<>();
    private final LocationListener listener = this::onFix;

    private GeofencingClient(Context context) {
        this.context = context;
    }

    static GeofencingClient of(Context context) {
        synchronized (CLIENTS) {
            return CLIENTS.computeIfAbsent(context.getApplicationContext(), GeofencingClient::new);
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        synchronized (fences) {
            for (Geofence g : request.geofences) {
                // A fence with the same id replaces the one registered before.
                fences.removeIf(f -> f.geofence.requestId.equals(g.requestId));
                fences.add(new Fence(g, intent, request.initialTrigger));
            }
        }
        watch();
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        synchronized (fences) {
            fences.removeIf(f -> f.intent.equals(intent));
        }
        watch();
        return Tasks.forResult(null);
    }

    /** Follows every fix the device takes (the passive provider) while any fence is registered. */
    private void watch() {
        LocationManager manager = context.getSystemService(LocationManager.class);
        boolean any;
        synchronized (fences) {
            any = !fences.isEmpty();
        }
        if (any) {
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        } else {
            manager.removeUpdates(listener);
        }
    }

    private void onFix(Location fix) {
        // Per PendingIntent and transition, the ids of the fences it triggers.
        Map<PendingIntent, Map<Integer, List<String>>> events = new LinkedHashMap<>();
        synchronized (fences) {
            fences.removeIf(f -> f.expiresAt <= SystemClock.elapsedRealtime());
            for (Fence f : fences) {
                float[] distance = new float[1];
                Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), f.geofence.latitude, f.geofence.longitude, distance);
                boolean inside = distance[0] <= f.geofence.radius;
                int transition = 0;
                if (f.inside == null ? inside && f.initialEnter : inside != f.inside) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                f.inside = inside;
                if ((f.geofence.transitionTypes & transition) != 0) {
                    events.computeIfAbsent(f.intent, k -> new LinkedHashMap<>())
                            .computeIfAbsent(transition, k -> new ArrayList<>()).add(f.geofence.requestId);
                }
            }
        }
        events.forEach((intent, byTransition) -> byTransition.forEach((transition, ids) -> {
            try {
                intent.send(context, 0, new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, (int) transition)
                        .putExtra(GeofencingEvent.EXTRA_IDS, ids.toArray(new String[0])));
            } catch (PendingIntent.CanceledException e) {
                removeGeofences(intent);
            }
        }));
    }
}
