/*
 * Creates a contact on the server for a given user and then stores the server's copy in the local
 * database. The remote post runs first, and only the contact it emits reaches the save. If the
 * post fails, nothing is written locally.
 */
package io.zalderel.droid.beacon.domain.contacts;

import io.zalderel.droid.beacon.data.cloud.client.UserContactClient;
import io.zalderel.droid.beacon.data.db.ContactDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Contact;

import rx.Observable;

public class CreateContactUseCase implements UseCase<Contact> {
    private static final String TAG = "CreateContactUseCase";
    private ContactDBManager dbManager = new ContactDBManager();
    private UserContactClient client = new UserContactClient();

    private Contact contact;
    private String userId;

    public CreateContactUseCase(Contact contact, String userId) {
        this.contact = contact;
        this.userId = userId;
    }

    @Override
    public Observable<Contact> execute() {
        return client
                .postContact(contact, userId)
                .flatMap((c) -> {
                    // The synced flag is set to 1 on the returned object before the save, so the
                    // stored row carries that value rather than whatever the caller's contact had.
                    c.synced = 1;
                    // The object saved is the one the server returned, marked synced, not the contact passed in.
                    return dbManager.save(c);
                });
    }

}
