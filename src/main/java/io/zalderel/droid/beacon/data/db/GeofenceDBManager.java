/*
 * Persists geofences and their boundary points across two tables, "geofences" and "points", which
 * are linked by the geofence_id string, and reads them back as complete objects. Writes go through
 * create, which inserts the geofence row and then one row per point. Reads go through
 * makeGeofence, which maps a geofences row and then runs a second query to load that geofence's
 * points. Each public method returns an Observable that does its database work when subscribed and
 * emits a single value. save replaces an existing geofence row on conflict, while saveAll ignores
 * conflicts and wraps the whole batch in one transaction.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Geofence;
import io.zalderel.droid.beacon.entities.Point;
import io.zalderel.droid.beacon.entities.Report;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class GeofenceDBManager {

    private static final String TAG = GeofenceDBManager.class.getSimpleName();

    /**
     * A single save uses replace-on-conflict, so saving again overwrites the geofence row; its
     * point rows are still inserted with ignore, so points that already exist keep their stored
     * values.
     */
    public Observable<Geofence> save(Geofence geofence) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                create(db, geofence, false);

                subscriber.onNext(geofence);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Every insert shares one transaction. If any create throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back the whole batch. Geofences that already exist are left
     * unchanged, because this path ignores conflicts.
     */
    public Observable<List<Geofence>> saveAll(List<Geofence> geofences) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                db.beginTransaction();
                for (Geofence geofence : geofences) {
                    create(db, geofence);
                }
                db.setTransactionSuccessful();

                subscriber.onNext(geofences);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                // endTransaction runs on both paths, and it commits only when
                // setTransactionSuccessful was reached.
                db.endTransaction();
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Every returned geofence has its points loaded, so n geofences cost n+1 queries.
     */
    public Observable<List<Geofence>> listGeofences() {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<Geofence> geofences = selectAll(db);
                subscriber.onNext(geofences);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Emits null when no row has this id, because selectGeofenceById returns null on an empty
     * cursor.
     */
    public Observable<Geofence> findGeofence(String geofenceId) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                Geofence geofence = selectGeofenceById(db, geofenceId);
                subscriber.onNext(geofence);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Deletes only the untripped geofences (tripped = 0) and leaves the tripped ones. Emits true
     * when at least one row was deleted.
     */
    public Observable<Boolean> deleteAll() {
        return Observable.create(subscriber -> {
            try {
                int affected = BeaconApp.get().getDatabaseHelper().getWritableDatabase().delete("geofences", "tripped = 0", null);
                subscriber.onNext(affected > 0);
            } catch (Exception pe) {
                subscriber.onError(pe);
                subscriber.onNext(false);
            } finally {
                subscriber.onCompleted();
            }

        });

    }


    /**
     * Used by saveAll: conflicts are ignored, so an existing geofence row stays as it is.
     */
    private void create(SQLiteDatabase db, Geofence geofence) {
        create(db, geofence, true);
    }

    /**
     * geofence.report must be non-null because its id is read. The geofence row is written before
     * its points. Point inserts use CONFLICT_IGNORE whatever ignoreConflict is set to.
     */
    private void create(SQLiteDatabase db, Geofence geofence, boolean ignoreConflict) {
        ContentValues gfvalues = new ContentValues();
        gfvalues.put("geofence_id", geofence.geofenceId);
        gfvalues.put("notes", geofence.notes);
        gfvalues.put("title", geofence.title);
        gfvalues.put("type", geofence.type);
        // Only the report's id is stored; makeGeofence rebuilds a Report from it.
        gfvalues.put("report", geofence.report.getId());
        gfvalues.put("tripped", geofence.tripped);

        db.insertWithOnConflict("geofences",
                null, gfvalues, ignoreConflict ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);

        for (Point point : geofence.points) {
            ContentValues values = new ContentValues();
            values.put("point_id", point.pointId);
            values.put("geofence_id", geofence.geofenceId);
            values.put("latitude", point.latitude);
            values.put("longitude", point.longitude);
            // Each point row takes the geofence's tripped value, not a value of the point's own.
            values.put("tripped", geofence.tripped);

            db.insertWithOnConflict("points",
                    null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Returns tripped and untripped geofences alike, with no ordering.
     */
    private List<Geofence> selectAll(SQLiteDatabase db) {
        String q = "SELECT * FROM geofences";
        Cursor cur = db.rawQuery(q, null);
        List<Geofence> geofences = new ArrayList<Geofence>();
        while (cur != null && cur.moveToNext()) {
            Geofence geofence = makeGeofence(cur, db);
            geofences.add(geofence);
        }
        cur.close();
        return geofences;
    }

    /**
     * Because of LIMIT 1 the loop runs at most once, and the result stays null when nothing
     * matches.
     */
    private Geofence selectGeofenceById(SQLiteDatabase db, String geofenceId) {
        String q = "SELECT * FROM geofences WHERE geofence_id = ? LIMIT 1 ";
        Geofence geofence = null;
        // String.valueOf binds a null id as the text "null" rather than as SQL NULL, so it matches
        // only a row whose id is that literal text.
        Cursor cur = db.rawQuery(q, new String[]{String.valueOf(geofenceId)});
        while (cur != null && cur.moveToNext()) {
            geofence = makeGeofence(cur, db);
        }
        cur.close();
        return geofence;
    }

    /**
     * Points come back in table scan order, since there is no ORDER BY; the points table's tripped
     * column is not read back.
     */
    private List<Point> selectPoints(SQLiteDatabase db, String geofenceId) {
        String where = " WHERE geofence_id = ?";
        String q = "SELECT * FROM points" + where;
        Cursor cur = db.rawQuery(q, new String[]{String.valueOf(geofenceId)});
        List<Point> points = new ArrayList<Point>();
        while (cur != null && cur.moveToNext()) {
            Point point = new Point();
            point.setId(cur.getLong(cur.getColumnIndex("id")));
            point.pointId = cur.getString(cur.getColumnIndex("point_id"));
            point.geofenceId = cur.getString(cur.getColumnIndex("geofence_id"));
            point.latitude = cur.getDouble(cur.getColumnIndex("latitude"));
            point.longitude = cur.getDouble(cur.getColumnIndex("longitude"));
            points.add(point);

        }
        cur.close();
        return points;
    }

    /**
     * Maps the row the cursor already points at without moving it, then opens a second cursor for
     * the points while the outer one is still open.
     */
    private Geofence makeGeofence(Cursor cur, SQLiteDatabase db) {
        Geofence geofence = new Geofence();
        geofence.setId(cur.getLong(cur.getColumnIndex("id")));
        geofence.geofenceId = cur.getString(cur.getColumnIndex("geofence_id"));
        String reportId = cur.getString(cur.getColumnIndex("report"));
        // A NULL report column becomes an empty-string id, so geofence.report is always set.
        // create relies on that when the geofence is saved again.
        if (reportId == null) reportId = "";
        geofence.report = new Report(reportId);
        geofence.tripped = cur.getInt(cur.getColumnIndex("tripped"));
        geofence.type = cur.getString(cur.getColumnIndex("type"));
        geofence.title = cur.getString(cur.getColumnIndex("title"));
        geofence.notes = cur.getString(cur.getColumnIndex("notes"));
        geofence.points = selectPoints(db, geofence.geofenceId);
        return geofence;
    }
}
