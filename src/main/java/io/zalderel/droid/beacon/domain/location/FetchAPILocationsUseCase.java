/*
 * Refreshes the stored locations of a team from the server and emits them without the caller's own
 * entry. When the response arrives, the table is cleared. Each location is then inserted or
 * updated with the content key. Only after that is the requesting user's location filtered out, so
 * it is still saved.
 */
package io.zalderel.droid.beacon.domain.location;

import io.zalderel.droid.beacon.data.cloud.client.LocationClient;
import io.zalderel.droid.beacon.data.db.LocationDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.UserLocation;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FetchAPILocationsUseCase implements UseCase<List<UserLocation>> {

    private LocationDBManager dbManager = new LocationDBManager();
    private LocationClient client = new LocationClient();

    private String userId;
    private String teamId;
    private String contentKey;

    public FetchAPILocationsUseCase(String userId, String teamId, String contentKey) {
        this.userId = userId;
        this.teamId = teamId;
        this.contentKey = contentKey;
    }

    @Override
    public Observable<List<UserLocation>> execute() {
        // subscribeOn makes the subscription, and so the network request, start on
        // Schedulers.io(), and the database work that follows runs on the thread delivering the
        // response.
        return client.getTeamLocations(userId, teamId)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<UserLocation>, Observable<UserLocation>>() {
                    @Override
                    public Observable<UserLocation> call(List<UserLocation> locations) {
                        //first delete all
                        dbManager.deleteAll();
                        // deleteAll has already run by this point, once per server response, so
                        // rows for users absent from the new list are gone. If the request fails,
                        // flatMap never runs and the old rows stay.
                        return Observable.from(locations);
                    }
                })
                .flatMap(new Func1<UserLocation, Observable<UserLocation>>() {
               @Override
               public Observable<UserLocation> call(UserLocation userLocation) {
                 // Each location is saved before the filter, so the current user's row is stored
                 // even though it is dropped from the emitted list. The list holds whatever
                 // insertOrUpdate emits.
                 return dbManager.insertOrUpdate(userLocation, contentKey);
               }
            })
                .filter(u -> !u.userId.equals(userId))
                .toList();
    }
}
