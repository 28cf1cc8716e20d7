/*
 * Sends an emergency post for each contact stored locally. The list is split into single contacts,
 * each phone number is formatted, and one post is made per contact.
 */
package io.zalderel.droid.beacon.domain.emergency;

import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.data.cloud.client.EmergencyClient;
import io.zalderel.droid.beacon.data.db.ContactDBManager;
import io.zalderel.droid.beacon.domain.UseCase;

import rx.Observable;

public class NotifyContactsUseCase implements UseCase<Boolean> {

    private ContactDBManager dbManager = new ContactDBManager();
    private EmergencyClient emergencyClient = new EmergencyClient();

    @Override
    public Observable<Boolean> execute() {
        return dbManager
                .listContacts()
                .flatMap(Observable::from)
                .flatMap(c -> {
                    // The number is formatted through Utils before it reaches the client, rather
                    // than sent as stored.
                    String phone = Utils.formatPhoneNumber(c.phone);
                    return emergencyClient.postEmergency(phone);
                });
    }
}
