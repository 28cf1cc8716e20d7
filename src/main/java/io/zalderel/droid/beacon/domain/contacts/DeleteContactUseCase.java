/*
 * Removes a contact first from the local database and then on the server, emitting the Boolean
 * from the server call.
 */
package io.zalderel.droid.beacon.domain.contacts;

import io.zalderel.droid.beacon.data.cloud.client.UserContactClient;
import io.zalderel.droid.beacon.data.db.ContactDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Contact;

import rx.Observable;

public class DeleteContactUseCase implements UseCase<Boolean> {

    private ContactDBManager dbManager = new ContactDBManager();
    private UserContactClient client = new UserContactClient();
    private Contact contact;

    public DeleteContactUseCase(Contact contact) {
        this.contact = contact;
    }

    @Override
    public Observable<Boolean> execute() {
        // The local delete runs first, and its emitted value is ignored. Each emission triggers
        // the remote delete by contactId. If the local delete errors, the server is never called.
        return dbManager
                .deleteContact(contact)
                .flatMap((d) -> client.deleteContact(contact.contactId));
    }
}
