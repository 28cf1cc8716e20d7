/*
 * Keeps notification records in the local notification table and exposes saving, listing and
 * deleting by chat as lazy RxJava 1 Observables. When subscribed, each Observable gets a database
 * from the application's helper, runs one SQL step, and emits its result or passes the exception
 * to onError. saveNotification inserts through createNotification, which writes the new row id
 * back onto the object. listNotifications reads every stored row through selectNotifications,
 * newest first.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Notification;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class NotificationDBManager {

    public Observable<Notification> saveNotification(Notification notification){
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                // Emits the same instance that was passed in, now carrying its row id.
                Notification saved = createNotification(database, notification);
                subscriber.onNext(saved);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<Notification>> listNotifications(){
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<Notification> notifications = selectNotifications(database);
                subscriber.onNext(notifications);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<Boolean> delete(String chatId){
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                // The chat id is passed straight in as a bind argument. A null chatId is rejected
                // by Android's SQLite binding with an exception, which ends up in the catch block.
                database.delete(SQLiteHelper.TABLE_NOTIFICATION, SQLiteHelper.KEY_NOTIFICATION_CHAT + " = ?",
                        new String[]{chatId});
                // Emits true whether or not any row matched, because the count returned by delete
                // is not checked.
                subscriber.onNext(true);
            } catch (Exception e) {
                subscriber.onError(e);
                subscriber.onNext(false);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    private List<Notification> selectNotifications(SQLiteDatabase db) {
        // There is no WHERE or LIMIT, so the notifications of every chat are loaded into memory at
        // once, ordered by their REAL timestamp with the newest first.
        String selectQuery = "SELECT * FROM " + SQLiteHelper.TABLE_NOTIFICATION;
        selectQuery += " ORDER BY timestamp DESC ";
        Cursor cursor = db.rawQuery(selectQuery, null);

        List<Notification> notifications = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            Notification notification = new Notification();
            // Columns are looked up by name on each row, so the order that SELECT * returns them
            // in does not matter.
            notification.setId(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.KEY_ID)));
            notification.messageId = cursor
                    .getString(cursor.getColumnIndex(SQLiteHelper.KEY_NOTIFICATION_ID));
            notification.chatId = cursor
                    .getString(cursor.getColumnIndex(SQLiteHelper.KEY_NOTIFICATION_CHAT));
            notification.message = cursor
                    .getString(cursor.getColumnIndex(SQLiteHelper.KEY_NOTIFICATION_MESSAGE));
            notification.name = cursor
                    .getString(cursor.getColumnIndex(SQLiteHelper.KEY_NOTIFICATION_NAME));
            // Read with getDouble to match the REAL column type.
            notification.timestamp = cursor.getDouble(cursor
                    .getColumnIndex(SQLiteHelper.KEY_NOTIFICATION_TIMESTAMP));

            notifications.add(notification);
        }
        cursor.close();

        return notifications;
    }

    private Notification createNotification(SQLiteDatabase db, Notification notification) {
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.KEY_NOTIFICATION_ID, notification.messageId);
        values.put(SQLiteHelper.KEY_NOTIFICATION_CHAT, notification.chatId);
        values.put(SQLiteHelper.KEY_NOTIFICATION_NAME, notification.name);
        values.put(SQLiteHelper.KEY_NOTIFICATION_MESSAGE, notification.message);
        values.put(SQLiteHelper.KEY_NOTIFICATION_TIMESTAMP, notification.timestamp);

        // Because message_id is UNIQUE, CONFLICT_REPLACE makes a notification whose messageId is
        // already stored replace that row, and the replacing row gets a fresh id.
        // insertWithOnConflict returns -1 when no row was inserted.
        long id = db.insertWithOnConflict(SQLiteHelper.TABLE_NOTIFICATION,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notification.setId(id);

        return notification;
    }
}
