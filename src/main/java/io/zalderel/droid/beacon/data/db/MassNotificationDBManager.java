/*
 * Stores mass notifications in the mass_notification table and reads, looks up and deletes them by
 * their mn_id value. Each public Observable method opens the database when subscribed, passes the
 * work to a private helper and emits one value. deleteNotifications instead runs at once and
 * clears the table. The list and the single lookup share their row mapping through makeEntity.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.MassNotification;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class MassNotificationDBManager {

    private static final String TAG = "ChatDBManager";

    /**
     * A failed insert is emitted as a null item followed by completion instead of onError, so
     * subscribers must check for null.
     */
    public Observable<MassNotification> saveMassNotification(MassNotification massNotification) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {

                // The helper returns the same object it was given, with its row id set.
                MassNotification saved = createMassNotification(db, massNotification);

                subscriber.onNext(saved);

            } catch (Exception pe) {
                subscriber.onNext(null);
            } finally {

                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<MassNotification>> listMassNotification() {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<MassNotification> massNotifications = selectMassNotifications(db);
                subscriber.onNext(massNotifications);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Emits null when no row has the given id.
     */
    public Observable<MassNotification> getMassNotification(String massNotificationId) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                MassNotification notification = selectMassNotification(db, massNotificationId);
                subscriber.onNext(notification);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Emits the id it was asked to delete even when no row matched, since the delete count is not
     * checked.
     */
    public Observable<String> delete(String massNotificationId) {

        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                deleteMassNotification(db, massNotificationId);
                subscriber.onNext(massNotificationId);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Synchronous; the null where clause removes every row. Returns false only if the delete
     * threw.
     */
    public boolean deleteNotifications() {
        SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
        try {
            deleteMassNotifications(db, null);
            return true;
        } catch (Exception nfex) {
            return false;
        }
    }

    private MassNotification createMassNotification(SQLiteDatabase db, MassNotification mn) {
        ContentValues values = new ContentValues();


        values.put("mn_id", mn.massNotificationId);
        values.put("mn_content", mn.content);
        values.put("mn_author", mn.author);
        values.put("mn_author_name", mn.authorName);
        values.put("mn_date", mn.creationDate);
        // The column is spelled mn_tittle here and in makeEntity; renaming it on only one side
        // would leave titles unread or unwritten.
        values.put("mn_tittle", mn.title);

        // CONFLICT_REPLACE swaps in a new row when a uniqueness constraint clashes, so the id is
        // the new row's, or -1 if the insert failed.
        long id = db.insertWithOnConflict("mass_notification",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        mn.setId(id);
        return mn;
    }

    private List<MassNotification> selectMassNotifications(SQLiteDatabase db) {
        // The table name comes from SQLiteHelper here, while inserts and deletes use the literal
        // "mass_notification"; reads find what was written only while both name the same table.
        String q = "SELECT * FROM " + SQLiteHelper.TABLE_MASS_NOTIFICATION;
        Cursor cur = db.rawQuery(q, null);
        List<MassNotification> massNotifications = new ArrayList<MassNotification>();
        while (cur != null && cur.moveToNext()) {
            massNotifications.add(makeEntity(cur));
        }
        cur.close();
        return massNotifications;
    }

    private MassNotification selectMassNotification(SQLiteDatabase db, String massNotificationId) {
        // LIMIT is carried inside the where text, giving "... WHERE mn_id = ? LIMIT 1 ".
        String where = "mn_id = ? LIMIT 1 ";
        String q = "SELECT * FROM " + SQLiteHelper.TABLE_MASS_NOTIFICATION + " WHERE " + where;
        Cursor cur = db.rawQuery(q, new String[]{String.valueOf(massNotificationId)});
        // Only the first row is mapped, and the cursor is closed on both return paths.
        if (cur != null && cur.moveToNext()) {
            MassNotification mn = makeEntity(cur);
            cur.close();
            return mn;
        }
        cur.close();

        return null;
    }

    /**
     * A null where deletes every row. No bind arguments are passed, so the where text must contain
     * no placeholders.
     */
    private void deleteMassNotifications(SQLiteDatabase db, String where) {
        db.delete("mass_notification", where, null);
    }

    private void deleteMassNotification(SQLiteDatabase db, String massNotificationId) {

        // Like the lookup, deletion matches mn_id exactly.
        db.delete("mass_notification", " mn_id = ? ", new String[]{String.valueOf(massNotificationId)});
    }

    /**
     * Maps the row the cursor currently points at; the caller moves the cursor. mn_date is read as
     * a double, just as creationDate is written.
     */
    private MassNotification makeEntity(Cursor cur) {

        MassNotification mn = new MassNotification();
        mn.setId(cur.getLong(cur.getColumnIndex("id")));

        mn.massNotificationId = cur.getString(cur
                .getColumnIndex("mn_id"));
        mn.content = cur.getString(cur
                .getColumnIndex("mn_content"));
        mn.title = cur.getString(cur
                .getColumnIndex("mn_tittle"));
        mn.author = cur.getString(cur
                .getColumnIndex("mn_author"));
        mn.authorName = cur.getString(cur
                .getColumnIndex("mn_author_name"));
        mn.creationDate = cur.getDouble(cur
                .getColumnIndex("mn_date"));

        return mn;
    }


}
