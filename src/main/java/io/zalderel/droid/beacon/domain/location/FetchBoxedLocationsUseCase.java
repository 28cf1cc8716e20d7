/*
 * Requests the locations of a team's members inside a box given as northeast and southwest
 * strings, straight from the server with no database step. The current user's own entry is dropped
 * before one list is emitted.
 */
package io.zalderel.droid.beacon.domain.location;

import io.zalderel.droid.beacon.data.cloud.client.LocationClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.UserLocation;

import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Class used to fetch boxed locations
 */
public class FetchBoxedLocationsUseCase implements UseCase<List<UserLocation>> {

    private LocationClient client = new LocationClient();

    private String userId;
    private String teamId;
    private String ne;
    /**
     * ne and sw are passed to getBoxedLocations unchanged, so their text format is whatever the
     * client expects.
     */
    private String sw;

    public FetchBoxedLocationsUseCase(String userId, String teamId, String ne, String sw) {
        this.userId = userId;
        this.teamId = teamId;
        this.ne = ne;
        this.sw = sw;
    }

    @Override
    public Observable<List<UserLocation>> execute() {
        // The request is subscribed on Schedulers.io(). The list is flattened so each location can
        // be checked by userId and then gathered back by toList. If the caller is the only one in
        // the box, the result is an empty list.
        return client.getBoxedLocations(userId, teamId, ne, sw)
                .subscribeOn(Schedulers.io())
                .flatMap((locations -> Observable.from(locations)))
                //Filter out the current user
                .filter(u -> !u.userId.equals(userId))
                .toList();
    }
}
