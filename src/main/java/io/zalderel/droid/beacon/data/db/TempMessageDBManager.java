/*
 * Keeps messages in a temporal table: save inserts one and emits it with its new row id, delete
 * removes one by id, and two readers map rows through makeMessage. listTempMessages streams each
 * stored row as its own emission. listTempMessagesFromChat merges one chat's rows into a list the
 * caller supplies and emits that list sorted newest first.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Message;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import rx.Observable;
import rx.Subscriber;

public class TempMessageDBManager {
    private static final String TAG = "TempMessageDBManager";

    /**
     * No id column is written, so the row id is assigned by the table and copied onto the message;
     * an insert that fails without throwing yields -1, which then becomes the id.
     */
    public Observable<Message> save(Message message) {
       return Observable.create(subscriber -> {
           SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
           try {
               Long id = createMessage(db, message);
               message.setId(id);
               subscriber.onNext(message);
           } catch (Exception e) {
               subscriber.onError(e);
           } finally {
               subscriber.onCompleted();
           }
       });
    }

    /**
     * The result of deleteMessage is not checked, so the message is emitted even when no row had
     * its id.
     */
    public Observable<Message> delete(Message message) {
        return Observable.create(subscriber -> {
           SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
           try {
               deleteMessage(db, message.getId());
               subscriber.onNext(message);
           } catch (Exception e) {
               subscriber.onError(e);
           } finally {
               subscriber.onCompleted();
           }
        });
    }

    /**
     * Emits one Message per row instead of one list; with an empty table the subscriber sees only
     * onCompleted.
     */
    public Observable<Message> listTempMessages() {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
               selectAllTemporalMessages(db, subscriber);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<Message>> listTempMessagesFromChat(String chatId, List<Message> before) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                // before is changed in place: the stored rows for chatId are appended to the
                // caller's list, so that list still holds them after this call. A null before
                // throws and goes to onError.
                before.addAll(selectTemporalMessages(db, chatId));
                // Sorting by the negated timestamp gives descending order. For example, timestamps
                // 5, 9, 7 get keys -5, -9, -7 and come out as 9, 7, 5. sortedBy returns a new list
                // and leaves before in its merged order.
                List<Message> newestFirst = CollectionsKt.sortedBy(before,m -> -m.timestamp);
                subscriber.onNext(newestFirst);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    private List<Message> selectTemporalMessages(SQLiteDatabase db, String chatId) {
        Cursor cursor = db.rawQuery("SELECT * FROM temporal WHERE chat_id = ?",
                new String[]{String.valueOf(chatId)});
        List<Message> messages = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            Message message = makeMessage(cursor);
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    private void selectAllTemporalMessages(SQLiteDatabase db, Subscriber<? super Message> subscriber) {
        Cursor cursor = db.rawQuery("SELECT * FROM temporal", null);
        while (cursor != null && cursor.moveToNext()) {
            Message message = makeMessage(cursor);
            subscriber.onNext(message);
        }
        cursor.close();
    }

    private Long createMessage(SQLiteDatabase db, Message message) {
        ContentValues values = new ContentValues();
        values.put("author_id", message.authorId);
        values.put("chat_id", message.chatId);
        values.put("message", message.message);
        values.put("timestamp", message.timestamp);
        return db.insertWithOnConflict("temporal", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private boolean deleteMessage(SQLiteDatabase db, long id) {
        // delete returns the number of removed rows, so the >= 0 test is true even when nothing
        // matched; for id 42 the clause reads id = '42'.
        return db.delete("temporal", " id = '" + id + "' ", null) >= 0;
    }

    private Message makeMessage(Cursor cursor) {
        Message message = new Message();
        message.setId(cursor.getLong(cursor.getColumnIndex("id")));
        message.chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
        message.authorId = cursor.getString(cursor.getColumnIndex("author_id"));
        message.message = cursor.getString(cursor.getColumnIndex("message"));
        message.timestamp = cursor.getDouble(cursor.getColumnIndex("timestamp"));
        return message;
    }
}
