/*
 * Reads the locations of one team held by LocationDBManager, with no network call. It returns
 * whatever was last written there.
 */
package io.zalderel.droid.beacon.domain.location;

import io.zalderel.droid.beacon.data.db.LocationDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.UserLocation;

import java.util.List;

import rx.Observable;

public class FetchDBLocationsUseCase implements UseCase<List<UserLocation>> {

    private LocationDBManager dbManager = new LocationDBManager();
    private String teamId;

    public FetchDBLocationsUseCase(String teamId) {
        this.teamId = teamId;
    }

    @Override
    public Observable<List<UserLocation>> execute() {
        return dbManager.listLocations(teamId);
    }
}
