/*
 * Reads the device's contacts through the application's ContentResolver and delivers them as one
 * list through an Observable. The query runs only when someone subscribes, so each subscription
 * queries the provider again. For each contact row it may run two further queries, one for an
 * email and one for a phone number. It then keeps or drops the contact depending on the phonesOnly
 * flag. The main cursor is walked once, and each extra cursor is closed as soon as its first row
 * has been read.
 */
package io.zalderel.droid.beacon.data.providers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Contact;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class ContactsProvider {

    /**
     * Defaults to phone-only mode, so contacts without a phone number are left out.
     */
    public Observable<List<Contact>> getContacts(){
        return getContacts(true);
    }

    public Observable<List<Contact>> getContacts(boolean phonesOnly){
        // The lambda runs queryContacts on the subscribing thread each time the Observable is
        // subscribed, emits exactly one list and then completes.
        return Observable.create(subscriber -> {
            subscriber.onNext(queryContacts(phonesOnly));
            subscriber.onCompleted();
        });
    }

    private List<Contact> queryContacts(boolean phonesOnly){
        ContentResolver cr = BeaconApp.get().getContentResolver();

        // Null projection, selection and sort order return every column of every contact in the
        // provider's default order.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        List<Contact> contacts = new ArrayList<>();

        // A null cursor or one with no rows skips the loop, so the caller gets an empty list
        // rather than null.
        if (cur != null && cur.moveToFirst()) {
            do {
                String id = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                // A value above zero is the only thing that triggers the per-contact phone query
                // below.
                Integer hasPhoneNumbers = cur.getInt(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER));

                String email = null;
                String phoneNo = null;

                // The email lookup costs one extra query per contact and is skipped entirely in
                // phone-only mode, where the email would not be used.
                if(!phonesOnly) {

                    Cursor emailCur = cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    if (emailCur != null) {
                        if (emailCur.moveToFirst()) {
                            // Only the first email row the provider returns is kept, even if the
                            // contact has several.
                            email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        }
                        emailCur.close();
                    }
                }

                if (hasPhoneNumbers > 0) {

                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    if (pCur != null) {
                        if (pCur.moveToFirst()) {
                            // As with email, only the first number returned is used.
                            phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        pCur.close();
                    }

                }

                if(phonesOnly){
                    if(!TextUtils.isEmpty(phoneNo)){
                        Contact contact = new Contact();
                        contact.name = name;
                        contact.phone = phoneNo;

                        contacts.add(contact);
                    }
                }
                else{
                    // In full mode a contact is kept if it has a non-empty phone number, or an
                    // email that matches the platform email pattern and is not, ignoring case, the
                    // same as the display name.
                    if(
                                ((!TextUtils.isEmpty(email)) && (Patterns.EMAIL_ADDRESS.matcher(email).matches()) && (!email.equalsIgnoreCase(name)))
                                ||((!TextUtils.isEmpty(phoneNo)))) {

                        Contact contact = new Contact();
                        contact.name = name;
                        contact.email = email;
                        contact.phone = phoneNo;

                        contacts.add(contact);
                    }
                }

            } while (cur.moveToNext());
        }

        // Closing happens after the loop and also covers the case where the cursor was non-null
        // but empty.
        if (cur != null) {
            cur.close();
        }

        return contacts;
    }
}
