/*
 * Saves the given contact to the local database only, with no server call, and emits whatever
 * ContactDBManager.save emits. CreateContactUseCase, by contrast, posts to the server first.
 */
package io.zalderel.droid.beacon.domain.contacts;

import io.zalderel.droid.beacon.data.db.ContactDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Contact;

import rx.Observable;

public class CreateDBContactUseCase implements UseCase<Contact> {
    private ContactDBManager dbManager = new ContactDBManager();
    private Contact contact;

    public CreateDBContactUseCase(Contact contact) {
        this.contact = contact;
    }

    @Override
    public Observable<Contact> execute() {
        return dbManager.save(contact);
    }
}
