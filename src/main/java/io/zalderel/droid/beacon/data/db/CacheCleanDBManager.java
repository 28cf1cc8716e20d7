/*
 * Deletes every row from a fixed list of local tables. deleteCache turns the table names into an
 * Observable stream, and each name is mapped to the result of deleteAllTableRows. That method
 * deletes through the app-wide writable database and reports success as a boolean.
 */
package io.zalderel.droid.beacon.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.zalderel.droid.beacon.base.BeaconApp;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CacheCleanDBManager {

    private static final String TAG = "CacheClean";

    /**
     * Each subscription deletes from each of these 14 tables once; a table that is not listed
     * keeps its rows.
     */
    private String[] tableNames = new String[]{
            "geofences",
            "points",
            "messages",
            "temporal",
            "contacts",
            "location",
            "teams",
            "users",
            "user_x_team",
            "chats",
            "layers",
            "user_location",
            "notification",
            "unread"
    };

    public Observable<Boolean> deleteCache() {
        // subscribeOn runs the deletes on the io scheduler. The stream emits one Boolean per
        // table, 14 in all, and a false marks a table whose delete threw.
        return Observable.from(tableNames)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String s) {
                        return Observable.just(deleteAllTableRows(s));
                    }
                });
    }

    private boolean deleteAllTableRows(String tableName) {
        SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();

        try {
            // A null where clause removes all rows; res is the number removed and is only logged.
            int res = database.delete(tableName, null, null);
            Log.d(TAG, "Table: "+tableName+", rows"+res);
            return true;

        } catch (Exception e) {
            // Any exception, such as a missing table, becomes false rather than an error on the
            // stream, so the rest of the tables are still cleared.
            return false;
        }
    }

}
