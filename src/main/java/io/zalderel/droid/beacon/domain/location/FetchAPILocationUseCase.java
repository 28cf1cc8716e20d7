/*
 * Fetches one user's location from the server by user id, returning
 * LocationClient.getUserLocation's Observable directly.
 */
package io.zalderel.droid.beacon.domain.location;

import io.zalderel.droid.beacon.data.cloud.client.LocationClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.UserLocation;

import rx.Observable;

public class FetchAPILocationUseCase implements UseCase<UserLocation> {
    private LocationClient client = new LocationClient();
    /**
     * The only value execute sends, passed to getUserLocation.
     */
    private String userId;

    public FetchAPILocationUseCase(String userId) {
        this.userId = userId;
    }

    //The content key is not used.
    public FetchAPILocationUseCase(String userId, String contentKey) {
        this.userId = userId;
    }

    @Override
    public Observable<UserLocation> execute() {
        return client.getUserLocation(userId);
    }
}
