/*
 * Reports how many contacts the local database holds by returning ContactDBManager's count
 * Observable directly, with no input or state.
 */
package io.zalderel.droid.beacon.domain.contacts;

import io.zalderel.droid.beacon.data.db.ContactDBManager;
import io.zalderel.droid.beacon.domain.UseCase;

import rx.Observable;

public class CountContactsUseCase implements UseCase<Long> {
    ContactDBManager dbManager = new ContactDBManager();
    @Override
    public Observable<Long> execute() {
        return dbManager.countContacts();
    }
}
