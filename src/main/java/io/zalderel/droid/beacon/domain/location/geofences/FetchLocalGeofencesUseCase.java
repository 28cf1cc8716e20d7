/*
 * Returns the geofences held in local storage by handing off directly to a GeofenceDBManager
 * created with the use case. No network call or filtering happens here.
 */
package io.zalderel.droid.beacon.domain.location.geofences;

import io.zalderel.droid.beacon.data.db.GeofenceDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Geofence;

import java.util.List;

import rx.Observable;

public class FetchLocalGeofencesUseCase implements UseCase<List<Geofence>> {
    GeofenceDBManager dbManager;

    public FetchLocalGeofencesUseCase() {
        this.dbManager= new GeofenceDBManager();
    }

    @Override
    public Observable<List<Geofence>> execute() {
        return dbManager.listGeofences();
    }
}
