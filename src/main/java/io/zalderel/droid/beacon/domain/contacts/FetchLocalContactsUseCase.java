/*
 * Reads contacts from the device's ContactsProvider rather than the app database or the server.
 */
package io.zalderel.droid.beacon.domain.contacts;

import io.zalderel.droid.beacon.data.providers.ContactsProvider;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Contact;

import java.util.List;

import rx.Observable;

public class FetchLocalContactsUseCase implements UseCase<List<Contact>> {
    private ContactsProvider provider = new ContactsProvider();

    /**
     * True by default, so the no-argument constructor passes true to getContacts. The second
     * constructor lets callers pass false.
     */
    private boolean onlyPhone = true;

    public FetchLocalContactsUseCase() {
    }

    public FetchLocalContactsUseCase(boolean onlyPhone) {
        this.onlyPhone = onlyPhone;
    }

    @Override
    public Observable<List<Contact>> execute() {
        return provider.getContacts(onlyPhone);
    }
}
