/*
 * Uploads a single location for a user with its content key. Extra key-value parameters can be
 * added through putParam before execute is called.
 */
package io.zalderel.droid.beacon.domain.location;

import io.zalderel.droid.beacon.data.cloud.client.LocationClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.UserLocation;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

public class SendLocationUseCase implements UseCase<Boolean> {
    private LocationClient locationClient = new LocationClient();
    /**
     * Starts empty. Only putParam adds entries, and a repeated key keeps the last value.
     */
    private Map<String, String> params = new HashMap<>();
    private String userId;
    private String contentKey;
    private UserLocation location;

    public SendLocationUseCase(String userId, String contentKey, UserLocation location) {
        this.userId = userId;
        this.contentKey = contentKey;
        this.location = location;
    }


    @Override
    public Observable<Boolean> execute() {
        // With at least one param, the four-argument postLocation sends the map too. With none,
        // the three-argument form is used. For example, after one putParam call the first branch
        // is taken.
        if (params != null && !params.isEmpty()) {
            return locationClient.postLocation(userId, contentKey, location, params);
        }
        return locationClient.postLocation(userId, contentKey, location);
    }

    /**
     * Only calls made before execute affect what is sent.
     */
    public void putParam(String key, String value) {
        params.put(key, value);
    }
}
