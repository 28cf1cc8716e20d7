/*
 * Downloads the emergency contacts from the server, saves each one to the local database, and
 * emits the saved contacts as one list.
 */
package io.zalderel.droid.beacon.domain.contacts;

import io.zalderel.droid.beacon.data.cloud.client.UserContactClient;
import io.zalderel.droid.beacon.data.db.ContactDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Contact;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class FetchAPIContactsUseCase implements UseCase<List<Contact>> {
    private UserContactClient client = new UserContactClient();
    private ContactDBManager dbManager = new ContactDBManager();

    @Override
    public Observable<List<Contact>> execute() {
        return client
                .getEmergencyContacts()
                .flatMap(new Func1<List<Contact>, Observable<Contact>>() {
                    @Override
                    public Observable<Contact> call(List<Contact> contacts) {
                        // Splits the list into single contacts so each gets its own dbManager.save
                        // call. toList gathers the saved results once all saves complete. Because
                        // flatMap merges, the order may follow completion rather than server
                        // order. An empty server list yields an empty list.
                        return Observable.from(contacts);
                    }
                })
                .flatMap((c) -> dbManager.save(c))
                .toList();
    }
}
