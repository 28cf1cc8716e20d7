/*
 * Stores and reads chat messages in the local SQLite messages table, with each public method
 * wrapping one database step in a lazy RxJava 1 Observable. Nothing runs until a subscriber
 * subscribes. The work then runs on the subscribing thread unless a scheduler is applied, and it
 * runs again for every new subscriber. Each public method gets a database from the application's
 * helper, calls one private method that does the SQL, and emits either one result or the caught
 * exception. Saving writes the row id back into the Message objects, so callers see the id on the
 * same instances they passed in.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Message;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Handles local DB Storage for Messages.
 */
public class MessageDBManager {
    private static final String TAG = "MessageDBManager";

    /**
     * Saves message to DB
     * @param message Message
     * @return Message
     */
    public Observable<Message> save(Message message) {
        // The insert is deferred until subscription, so subscribing twice inserts twice. Because
        // message_id is unique, the second insert replaces the first row instead of adding
        // another.
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                long id = createMessage(database, message);
                // The id is stored on the caller's own instance, and that same instance is what
                // gets emitted.
                message.setId(id);
                subscriber.onNext(message);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<Message>> saveAll(List<Message> messages) {
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                // Rows are inserted one at a time with no enclosing transaction. If one insert
                // throws, the messages before it stay stored and keep their new ids, but the list
                // is not emitted.
                for (Message message : messages) {
                    long id = createMessage(database, message);
                    message.setId(id);
                }
                subscriber.onNext(messages);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<Message>> listMessagesFromChat(String chatID, int page, int limit) {
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                // Any negative page or limit turns off paging, so passing -1 returns every stored
                // message of the chat.
                List<Message> messages = selectMessages(database, chatID, page, limit);
                subscriber.onNext(messages);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<String> deleteMessagesFromChat(String chatID) {
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                // Emits the chat id it was given, not a count of deleted rows, so a chat with no
                // stored messages still emits normally.
                deleteMessages(database, chatID);
                subscriber.onNext(chatID);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }


    /**
     * Returns the row id from insertWithOnConflict. Because message_id is UNIQUE, CONFLICT_REPLACE
     * removes any existing row with the same message_id and inserts this one, which then gets a
     * fresh KEY_ID. The Message's own id is never written, so it plays no part in choosing the row
     * id.
     */
    private long createMessage(SQLiteDatabase db, Message message) {
        ContentValues values = new ContentValues();

        values.put(SQLiteHelper.KEY_MESSAGE_ID, message.messageId);
        values.put(SQLiteHelper.KEY_MESSAGE_AUTHOR_ID, message.authorId);
        values.put(SQLiteHelper.KEY_MESSAGE_AUTHOR_NAME, message.authorName);
        values.put(SQLiteHelper.KEY_MESSAGE_CHAT_ID, message.chatId);
        values.put(SQLiteHelper.KEY_MESSAGE_TEXT, message.message);
        values.put(SQLiteHelper.KEY_MESSAGE_TIMESTAMP, message.timestamp);

        return db.insertWithOnConflict(SQLiteHelper.TABLE_MESSAGE,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<Message> selectMessages(SQLiteDatabase db, String chatID, int page, int limit) {
        // The literal column names chat_id and timestamp must stay equal to KEY_MESSAGE_CHAT_ID
        // and KEY_MESSAGE_TIMESTAMP. The chat id is bound as a parameter, while offset and limit
        // are ints concatenated into the text.
        String selectQuery = "SELECT * FROM " + SQLiteHelper.TABLE_MESSAGE + " WHERE chat_id = ?";
        // Newest first, so page 1 holds the most recent messages.
        selectQuery += " ORDER BY timestamp DESC ";
        if(limit > -1 && page > -1) {
            // Pages count from 1. With limit 20, page 1 gives offset 0. Page 3 gives offset 40, so
            // SQLite's "LIMIT offset, count" form returns the 41st to 60th newest rows.
            int offset = (page-1) * limit;
            selectQuery += " LIMIT "+offset+", "+limit+";";
        }
        // String.valueOf turns a null chatID into the text "null". A null id therefore matches
        // rows whose chat_id is that text, not rows where chat_id is NULL.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(chatID)});

        List<Message> messages = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            Message message = new Message();
            // Each column is looked up by name on every row, so the column order of SELECT * does
            // not matter.
            message.setId(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.KEY_ID)));
            message.messageId = cursor
                    .getString(cursor.getColumnIndex(SQLiteHelper.KEY_MESSAGE_ID));
            message.chatId = cursor
                    .getString(cursor.getColumnIndex(SQLiteHelper.KEY_MESSAGE_CHAT_ID));
            message.authorId = cursor
                    .getString(cursor.getColumnIndex(SQLiteHelper.KEY_MESSAGE_AUTHOR_ID));
            message.authorName = cursor
                    .getString(cursor.getColumnIndex(SQLiteHelper.KEY_MESSAGE_AUTHOR_NAME));
            message.message = cursor
                    .getString(cursor.getColumnIndex(SQLiteHelper.KEY_MESSAGE_TEXT));
            // timestamp is read with getDouble to match its REAL column.
            message.timestamp = cursor
                    .getDouble(cursor
                            .getColumnIndex(SQLiteHelper.KEY_MESSAGE_TIMESTAMP));

            messages.add(message);
        }

        cursor.close();

        return messages;
    }

    private void deleteMessages(SQLiteDatabase db , String chatId) {
        // Deletes every message row whose chat_id equals the given id. The count of deleted rows
        // that delete returns is discarded.
        db.delete(SQLiteHelper.TABLE_MESSAGE,
                " " + SQLiteHelper.KEY_MESSAGE_CHAT_ID + " = ? ", new String[]{String.valueOf(chatId)});
    }
}
