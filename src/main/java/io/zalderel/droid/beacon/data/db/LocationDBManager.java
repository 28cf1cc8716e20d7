/*
 * Stores user location records in the "location" table and reads them back, optionally limited to
 * the members of one team through the user_x_team join table. insertOrUpdate flattens a
 * UserLocation, together with the coordinates chosen by a content key, into one row and upserts it
 * with replace-on-conflict. listLocations rebuilds UserLocation objects, each with a single
 * attached Location. Both of these are Observables that run on subscription and emit once, while
 * deleteAll runs synchronously and clears the table.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Location;
import io.zalderel.droid.beacon.entities.UserLocation;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class LocationDBManager {

    /**
     * Runs at once on the caller's thread, unlike the Observable methods. The null where clause
     * removes every row, and false is returned only if the delete threw.
     */
    public boolean deleteAll() {
        SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
        try {
            db.delete("location", null, null);
            return true;
        } catch (Exception nfex) {
            return false;
        }
    }

    /**
     * The row id from the upsert is set on the passed object before that object is emitted.
     */
    public Observable<UserLocation> insertOrUpdate(UserLocation location, String contentKey){
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                long id = insertOrUpdate(db, location, contentKey);
                location.setId(id);
                subscriber.onNext(location);
            } catch (Exception nfex) {
                subscriber.onError(nfex);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * A null or empty teamId lists every row in the table.
     */
    public Observable<List<UserLocation>> listLocations(String teamId){
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<UserLocation> locations = selectLocations(db, teamId);
                subscriber.onNext(locations);
            } catch (Exception nfex) {
                subscriber.onError(nfex);
            } finally {
                subscriber.onCompleted();
            }
        });
    }


    /**
     * With CONFLICT_REPLACE, a row that clashes on a uniqueness constraint is replaced, and the
     * returned id is the new row's id, or -1 if the insert failed.
     */
    private long insertOrUpdate(SQLiteDatabase db, UserLocation loc, String contentKey) {

        ContentValues values = new ContentValues();
        values.put("user_id", loc.userId);
        values.put("name", loc.name);
        values.put("emergency", loc.emergency);
        // A null ghosted value is stored as UserLocation.GHOST_ON, so a read returns that int in
        // place of null.
        values.put("ghosted", loc.ghosted == null ? UserLocation.GHOST_ON : loc.ghosted.intValue());
        values.put("created_on", loc.createdOn);
        values.put("stale_on", loc.staleOn);
        values.put("trigger", loc.trigger);


        // Coordinates come from the location for the given key. If that is null, the next
        // line throws and the subscriber gets onError.
        Location geoloc = loc.getLocation(contentKey);
        values.put("latitude", geoloc.getLatitude());
        values.put("longitude", geoloc.getLongitude());


        return db.insertWithOnConflict("location",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<UserLocation> selectLocations(SQLiteDatabase db, String teamId) {
        String inner = "";
        String[] args = null;
        // Restrict to the members of the given team, if any
        if (teamId != null && !teamId.isEmpty()) {
            // For teamId "t1" the query becomes "SELECT * FROM location loc INNER JOIN user_x_team
            // uxt ON loc.user_id = uxt.user_id WHERE uxt.team_id = ?" with args {"t1"}. Both
            // user_id columns hold equal values under the join condition, so reading user_id by
            // name gives the same result from either one.
            inner = " loc INNER JOIN user_x_team uxt ON loc.user_id = uxt.user_id "
                    + "WHERE uxt.team_id = ?";
            args = new String[]{teamId};
        }
        String q = "SELECT * FROM location" + inner;
        // args stays null on the unfiltered path, which matches a query with no placeholders.
        Cursor cur = db.rawQuery(q, args);
        List<UserLocation> locations = new ArrayList<UserLocation>();
        while (cur != null && cur.moveToNext()) {
            UserLocation loc = new UserLocation();
            Location location = new Location();

            loc.setId(cur.getLong(cur.getColumnIndex("id")));

            loc.userId = cur.getString(cur.getColumnIndex("user_id"));
            loc.emergency = cur.getInt(cur.getColumnIndex("emergency"));
            loc.ghosted = cur.getInt(cur.getColumnIndex("ghosted"));
            loc.name = cur.getString(cur.getColumnIndex("name"));
            loc.createdOn = cur.getDouble(cur.getColumnIndex("created_on"));
            loc.staleOn = cur.getDouble(cur.getColumnIndex("stale_on"));
            loc.trigger = cur.getString(cur.getColumnIndex("trigger"));

            // Only latitude and longitude are restored into the rebuilt Location.
            location.setLatitude(cur.getDouble(cur.getColumnIndex("latitude")));
            location.setLongitude(cur.getDouble(cur.getColumnIndex("longitude")));

            loc.setLocation(location);

            locations.add(loc);
        }
        cur.close();

        return locations;
    }
}
