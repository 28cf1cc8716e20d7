/*
 * Uploads a batch of locations for a user in one call to LocationClient.postLocations, with the
 * content key, emitting its Boolean result.
 */
package io.zalderel.droid.beacon.domain.location;

import io.zalderel.droid.beacon.data.cloud.client.LocationClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.UserLocation;

import java.util.List;

import rx.Observable;

public class SendLocationsUseCase implements UseCase<Boolean> {
    private LocationClient locationClient = new LocationClient();
    private String userId;
    private String contentKey;
    /**
     * The list is kept by reference, so changes made to it before execute runs are what gets
     * passed to postLocations.
     */
    private List<UserLocation> locations;

    public SendLocationsUseCase(String userId, String contentKey, List<UserLocation> locations) {
        this.userId = userId;
        this.contentKey = contentKey;
        this.locations = locations;
    }

    @Override
    public Observable<Boolean> execute() {
        return locationClient.postLocations(userId, contentKey, locations);
    }
}
