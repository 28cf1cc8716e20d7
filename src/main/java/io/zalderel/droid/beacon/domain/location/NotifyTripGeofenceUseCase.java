/*
 * Reports to the server that the device entered or left a geofence tied to a report, through
 * GeofenceClient.trip.
 */
package io.zalderel.droid.beacon.domain.location;

import io.zalderel.droid.beacon.data.cloud.client.GeofenceClient;
import io.zalderel.droid.beacon.domain.UseCase;

import rx.Observable;

public class NotifyTripGeofenceUseCase implements UseCase<Boolean>{

    private GeofenceClient client = new GeofenceClient();
    private String reportId;
    /**
     * Passed to trip first, before reportId, which is the reverse of the constructor order.
     */
    private boolean didEnter;

    public NotifyTripGeofenceUseCase(String reportId, boolean didEnter) {
        this.reportId = reportId;
        this.didEnter = didEnter;
    }

    @Override
    public Observable<Boolean> execute() {
        return client.trip(didEnter, reportId);
    }
}
