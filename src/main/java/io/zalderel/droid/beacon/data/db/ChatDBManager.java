/*
 * Stores and reads chat rows in the local SQLite tables chats and unread. Each operation is
 * wrapped in an rx Observable that opens the app-wide database on subscription, emits one value,
 * and completes. saveChat inserts or replaces a chat and creates its unread counter at 0,
 * updateUnread overwrites that counter, and listChats joins both tables so that each Chat carries
 * its unread total. Failures are handled differently: the two write methods emit null, the reads
 * and deleteChat call onError, and deleteChats runs synchronously and returns a boolean.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Chat;
import io.zalderel.droid.beacon.entities.Message;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class ChatDBManager {
    private static final String TAG = "ChatDBManager";

    public Observable<Chat> saveChat(Chat chat) {
        // The database work runs at subscribe time on the subscriber's scheduler. A failure in
        // createChat emits null instead of an error, so subscribers see null in place of a Chat.
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();

            try {
                Chat newChat = createChat(database, chat);
                subscriber.onNext(newChat);
            } catch (Exception e) {
                subscriber.onNext(null);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<Integer> updateUnread(String chatId, int total) {
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();

            try {
                // Emits the total that was passed in, not a value read back. If no unread row
                // matches chatId, nothing changes, but total is still emitted.
                int newValue = updateChatUnreadWithId(database, chatId, total);
                subscriber.onNext(newValue);
            } catch (Exception e) {
                subscriber.onNext(null);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<Chat>> listChats() {
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getReadableDatabase();

            try {
                // Each chat includes its unread total because selectChats joins the unread table;
                // the inner join leaves out any chat without an unread row.
                List<Chat> list = selectChats(database);
                subscriber.onNext(list);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Returns the chat whose participant is this id. Emits null when nothing matches.
     */
    public Observable<Chat> getChat(String participant) {
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getReadableDatabase();

            try {
                // selectChat reads only the chats table, so the Chat emitted here has no unread
                // count set.
                Chat chat = selectChat(database, participant);
                subscriber.onNext(chat);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<Chat> getChatWithId(String chatId) {
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getReadableDatabase();

            try {
                // Like getChat, this reads only chats, so the result has no unread total.
                Chat chat = selectChatWithId(database, chatId);
                subscriber.onNext(chat);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<String> deleteChat(String chatId) {
        return Observable.create(subscriber -> {
            SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                // Removes only the chats row; the unread row for the same chat_id is left
                // untouched. On success, chatId is emitted.
                deleteChat(database, chatId);
                subscriber.onNext(chatId);

            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Unlike the Observable methods, this runs on the caller's thread. The null where clause
     * passed below deletes every row in chats but not in unread, and any exception returns false.
     */
    public boolean deleteChats() {
        SQLiteDatabase database = BeaconApp.get().getDatabaseHelper().getWritableDatabase();

        try {
            deleteChats(database, null);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    //region sql
    private Chat createChat(SQLiteDatabase database, Chat chat) {
        ContentValues values = new ContentValues();
        values.put("chat_id", chat.chatId);
        values.put("name", chat.getConversationName());
        // last_message and timestamp are written only when a last message exists; if a row
        // replaces an earlier one, those columns take their defaults.
        if (chat.lastMessage != null) {
            values.put("last_message", chat.lastMessage.message);
            values.put("timestamp", chat.lastMessage.timestamp);
        }
        values.put("participant", chat.getParticipantId());

        // On a constraint conflict the old row is replaced, so the id written to chat may be new.
        // insertWithOnConflict returns -1 on failure, and that value is stored unchanged.
        long rowID = database.insertWithOnConflict("chats",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        chat.setId(rowID);

        // add unread table row
        ContentValues unreadValues = new ContentValues();
        unreadValues.put("unread_chat_id", chat.chatId);
        unreadValues.put("unread_chat_total", 0);

        // If this insert conflicts with an existing unread row it is skipped, so saving a chat
        // again does not reset its counter to 0.
        database.insertWithOnConflict("unread",
                null, unreadValues, SQLiteDatabase.CONFLICT_IGNORE);

        return chat;
    }

    private List<Chat> selectChats(SQLiteDatabase database) {
        // GROUP BY chat_id reduces the joined rows to one per chat. For example, two unread rows
        // for chat A would otherwise list A twice.
        String selectQuery = "SELECT * FROM chats"
                + " INNER JOIN unread ON"
                + " chats.chat_id = unread.unread_chat_id"
                + " GROUP BY chats.chat_id";

        Cursor cursor = database.rawQuery(selectQuery, null);
        List<Chat> all = new ArrayList<>();

        // Each row becomes a Chat through makeChat; when there are no rows, the result is an empty
        // list, not null.
        while (cursor != null && cursor.moveToNext()) {
            all.add(makeChat(cursor));
        }

        //cleaning
        cursor.close();

        return all;
    }

    private Chat selectChat(SQLiteDatabase database, String participantId) {
        String selectQuery = "SELECT * FROM chats"
                + " WHERE participant"
                + " = ? LIMIT 1 ";

        // participantId is bound as a parameter, and String.valueOf turns a null id into the text
        // "null".
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(participantId)});

        if (cursor != null && cursor.moveToNext()) {
            Chat chat = makeChat(cursor);
            cursor.close();
            return chat;
        }
        cursor.close();
        return null;
    }

    private Chat selectChatWithId(SQLiteDatabase database, String chatId) {
        String selectQuery = "SELECT * FROM chats"
                + " WHERE chat_id"
                + " LIKE ? LIMIT 1 ";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(chatId)});

        if (cursor != null && cursor.moveToNext()) {
            Chat chat = makeChat(cursor);
            cursor.close();
            return chat;
        }
        cursor.close();
        return null;
    }

    private int updateChatUnreadWithId(SQLiteDatabase database, String chatId, int total) {
        // LIKE applies here too, so a chatId containing % or _ can update several unread rows at
        // once.
        String where = "unread_chat_id LIKE ?";

        ContentValues values = new ContentValues();
        values.put("unread_chat_total", total);

        database.update("unread", values, where, new String[]{String.valueOf(chatId)});

        return total;
    }

    private void deleteChats(SQLiteDatabase database, String whereClause) {
        database.delete("chats", whereClause, null);
    }

    private void deleteChat(SQLiteDatabase database, String chatId) {
        // This is an exact match with =, unlike the LIKE used by selectChatWithId and the unread
        // update.
        String whereClause = " chat_id = ? ";
        database.delete("chats", whereClause, new String[]{String.valueOf(chatId)});
    }

    private Chat makeChat(Cursor cursor) {
        Chat chat = new Chat();
        // getColumnIndex returns -1 for an unknown name and reading that index fails, so every
        // column read here must exist in the query result.
        chat.setId(cursor.getLong(cursor.getColumnIndex("id")));
        chat.chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
        chat.name = cursor.getString(cursor.getColumnIndex("name"));
        // lastMessage is always created. A row saved without a last message gives a Message with
        // null text and timestamp 0, never a null lastMessage.
        chat.lastMessage = new Message();
        chat.lastMessage.message = cursor.getString(cursor.getColumnIndex("last_message"));
        chat.lastMessage.timestamp = cursor.getDouble(cursor.getColumnIndex("timestamp"));
        chat.setParticipantId(cursor.getString(cursor.getColumnIndex("participant")));

        // unread_chat_total appears only in the joined query from selectChats. For getChat and
        // getChatWithId the index is -1, so unread keeps the Chat default.
        if (cursor.getColumnIndex("unread_chat_total") >= 0) {
            chat.unread = cursor.getInt(cursor.getColumnIndex("unread_chat_total"));
        }

        return chat;
    }

    //endregion
}
