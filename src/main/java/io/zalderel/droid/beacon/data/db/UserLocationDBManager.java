/*
 * Buffers location fixes in the user_location table and hands them back for sending, with the
 * state column splitting rows into a sample set and a send set. saveUserLocation inserts one fix
 * and emits it with its row id. The two find methods read one set each and pass the caller's
 * contentKey to makeLocation, which rebuilds the object and adds an encrypted JSON copy of the
 * coordinates. The two delete methods clear one set each by state. The selects filter on the
 * literal states 0 and 1, while the deletes use UserLocation.STATUS_SAMPLE and STATUS_SEND, so a
 * change on either side has to be mirrored on the other.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Location;
import io.zalderel.droid.beacon.entities.UserLocation;
import io.zalderel.droid.beacon.helpers.SecurityHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class UserLocationDBManager {
    private static final String TAG = "LocationService";
    /**
     * Upper bound on the rows returned by selectSendLocation; it is concatenated into the SQL
     * text.
     */
    private static final int LIMIT = 20;

    public Observable<UserLocation> saveUserLocation(final UserLocation userLocation) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                // The row id from createLocation is written back before emission; if getLocation()
                // returns null, createLocation throws and the error reaches onError instead.
                userLocation.setId(createLocation(db, userLocation));
                subscriber.onNext(userLocation);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<UserLocation>> findSampleLocations(final String contentKey) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<UserLocation> locations = selectSampleLocation(db,contentKey);
                subscriber.onNext(locations);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<UserLocation>> findSendLocations(final String contentKey)  {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<UserLocation> locations = selectSendLocation(db, contentKey);
                subscriber.onNext(locations);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
               subscriber.onCompleted();
            }
        });
    }

    /**
     * Emits true once the delete returns, whatever the number of rows removed; that count is only
     * logged.
     */
    public Observable<Boolean> deleteSendLocations() {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                deleteLocations(db,"state = ? ", new String[]{Integer.toString(UserLocation.STATUS_SEND)});
                subscriber.onNext(true);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
               subscriber.onCompleted();
            }
        });
    }

    /**
     * Same flow as deleteSendLocations, limited to rows whose state equals
     * UserLocation.STATUS_SAMPLE.
     */
    public Observable<Boolean> deleteSampleLocations() {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                deleteLocations(db, "state = ? ", new String[]{Integer.toString(UserLocation.STATUS_SAMPLE)});
                subscriber.onNext(true);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
               subscriber.onCompleted();
            }
        });
    }

    /**
     * No id is put, so the stored row gets an id assigned by the table. Every other column is
     * copied from the object, with batteryLevel stored under battery and the coordinates taken
     * from getLocation().
     */
    private long createLocation(SQLiteDatabase db, UserLocation userLocation) {
        ContentValues values = new ContentValues();
        values.put("created_on", userLocation.createdOn);
        values.put("accuracy", userLocation.accuracy);
        values.put("battery", userLocation.batteryLevel);
        values.put("emergency", userLocation.emergency);
        values.put("ghosted", userLocation.ghosted);
        values.put("latitude", userLocation.getLocation().getLatitude());
        values.put("longitude", userLocation.getLocation().getLongitude());
        values.put("state", userLocation.state);
        values.put("stale_on", userLocation.staleOn);
        values.put("trigger", userLocation.trigger);
        return db.insertWithOnConflict("user_location", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<UserLocation> selectSendLocation(SQLiteDatabase db, String contentKey) {
        // Returns the newest send rows by descending id, capped at LIMIT: with ids 1 to 25 in
        // state 1 this returns 25 down to 6 and leaves the older five unread.
        Cursor cursor = db.rawQuery("SELECT * FROM user_location WHERE state = 1 ORDER BY id DESC  LIMIT " + LIMIT, null);
        List<UserLocation> locations = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            UserLocation location = makeLocation(cursor, contentKey);
            locations.add(location);
        }
        cursor.close();
        return locations;
    }

    private List<UserLocation> selectSampleLocation(SQLiteDatabase db, String contentKey) {
        // Unlike selectSendLocation, this returns every state 0 row with no ORDER BY and no cap,
        // so the order is whatever SQLite yields.
        Cursor cursor = db.rawQuery("SELECT * FROM user_location WHERE state = 0", null);
        List<UserLocation> locations = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            UserLocation location = makeLocation(cursor, contentKey);
            locations.add(location);
        }
        cursor.close();
        return locations;
    }

    /**
     * whereArgs binds the ? placeholders of whereClause. A null clause would delete
     * every row.
     */
    private void deleteLocations(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        int deleted = db.delete("user_location", whereClause, whereArgs);
        // The count goes only to the debug log; callers get no indication of how many rows
        // matched.
        Log.d(TAG, "Deleted: " + deleted);
    }

    /**
     * contentKey is used only to encrypt the coordinates. The plain latitude and longitude are also kept
     * on the returned object.
     */
    private UserLocation makeLocation(Cursor cursor, String contentKey) {
        UserLocation userLocation = new UserLocation();
        userLocation.setId(cursor.getLong(cursor.getColumnIndex("id")));
        Location location = new Location();
        location.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        userLocation.setLocation(location);
        try {
            // The JSON is built from the Location holding just the two coordinates read above,
            // before the other columns are filled.
            String jsonLocation = Utils.gson().toJson(userLocation.getLocation());
            userLocation.locationEncrypted = SecurityHelper.encrypt(jsonLocation,contentKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        userLocation.emergency = cursor.getInt(cursor.getColumnIndex("emergency"));
        userLocation.ghosted = cursor.getInt(cursor.getColumnIndex("ghosted"));
        userLocation.createdOn = cursor.getDouble(cursor.getColumnIndex("created_on"));
        userLocation.staleOn = cursor.getDouble(cursor.getColumnIndex("stale_on"));
        userLocation.batteryLevel = cursor.getDouble(cursor.getColumnIndex("battery"));
        userLocation.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
        userLocation.state = cursor.getInt(cursor.getColumnIndex("state"));
        userLocation.trigger = cursor.getString(cursor.getColumnIndex("trigger"));
        return userLocation;
}

}
