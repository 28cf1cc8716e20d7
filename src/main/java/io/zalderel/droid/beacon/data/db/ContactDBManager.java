/*
 * Stores and reads phone contacts in the SQLite "contacts" table, wrapping each operation in an
 * RxJava Observable that does its work only when subscribed. Each public method takes a writable
 * or readable handle from BeaconApp's database helper, hands it to a private helper that runs the
 * SQL, and emits one result before completing. save upserts with replace-on-conflict and writes
 * the new row id back onto the contact it was given. listContacts can restrict to rows not yet
 * synced, and deleteContact matches rows by phone number and reports a failure as false rather
 * than as an error.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Contact;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class ContactDBManager {

    private static final String TAG = ContactDBManager.class.getSimpleName();

    /**
     * The same Contact instance is given its row id and then emitted, so callers holding it see
     * the id too.
     */
    public Observable<Contact> save(Contact contact) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                long id = createContact(db, contact);
                contact.setId(id);
                subscriber.onNext(contact);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Lists every contact, sorted by name.
     */
    public Observable<List<Contact>> listContacts() {
        return listContacts(false);
    }

    /**
     * With needsSyncing true, only rows whose synced column is 0 are returned; an empty table or
     * no match emits an empty list, not null.
     */
    public Observable<List<Contact>> listContacts(boolean needsSyncing) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<Contact> contacts = selectContacts(db, needsSyncing);
                subscriber.onNext(contacts);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<Long> countContacts() {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                long size = count(db);
                subscriber.onNext(size);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    private List<Contact> selectContacts(SQLiteDatabase db, boolean needsSyncing) {
        String q = needsSyncing ? "SELECT * FROM contacts WHERE synced = 0" : "SELECT * FROM contacts";
        // ORDER BY is appended after either base query, e.g. "SELECT * FROM contacts WHERE synced
        // = 0 ORDER BY name".
        q += " ORDER BY name";
        Cursor cur = db.rawQuery(q, null);
        List<Contact> contacts = new ArrayList<>();
        while (cur != null && cur.moveToNext()) {
            Contact contact = new Contact();
            // Columns are found by name on every row; the synced column is not copied onto the
            // listed contacts.
            contact.setId(cur.getLong(cur.getColumnIndex("id")));
            contact.name = cur.getString(cur.getColumnIndex("name"));
            contact.phone = cur.getString(cur.getColumnIndex("phone"));
            contact.contactId = cur.getString(cur.getColumnIndex("contact_id"));
            contact.accountId = cur.getString(cur.getColumnIndex("account_id"));
            contacts.add(contact);

        }
        cur.close();
        return contacts;
    }

    /**
     * Matches on phone alone, so every row sharing this phone value is deleted, whatever its id;
     * the count is returned but the caller ignores it.
     */
    private int deleteContact(SQLiteDatabase db, Contact contact) {
        return db.delete("contacts",
                " phone = ? ",
                new String[]{String.valueOf(contact.phone)}
        );

    }

    /**
     * An exception thrown by the delete is emitted as false instead of onError. True means only
     * that nothing threw, even if zero rows matched.
     */
    public Observable<Boolean> deleteContact(Contact contact) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                deleteContact(db, contact);
                subscriber.onNext(true);
            } catch (Exception pe) {
                subscriber.onNext(false);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * With CONFLICT_REPLACE, a row that breaks a uniqueness constraint is removed and the new one
     * inserted, so the returned id is the new row's id, or -1 if the insert failed without
     * throwing.
     */
    private long createContact(SQLiteDatabase db, Contact contact) {
        ContentValues values = new ContentValues();
        values.put("phone", contact.phone);
        values.put("name", contact.name);
        values.put("contact_id", contact.contactId);
        values.put("account_id", contact.accountId);
        values.put("synced", contact.synced);

        return db.insertWithOnConflict("contacts",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Counts every row in the table, synced or not.
     */
    private long count(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, "contacts");
    }
}
