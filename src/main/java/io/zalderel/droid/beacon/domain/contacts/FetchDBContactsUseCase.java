/*
 * Reads contacts from the local database, passing a not-synced-only flag to
 * ContactDBManager.listContacts.
 */
package io.zalderel.droid.beacon.domain.contacts;

import io.zalderel.droid.beacon.data.db.ContactDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Contact;

import java.util.List;

import rx.Observable;

public class FetchDBContactsUseCase implements UseCase<List<Contact>> {
    private ContactDBManager dbManager = new ContactDBManager();
    /**
     * Defaults to false, so a fresh instance passes false to listContacts.
     */
    private boolean notSyncedOnly = false;

    //Fetch all contacts on db
    public FetchDBContactsUseCase() {
    }


    @Override
    public Observable<List<Contact>> execute() {
        return dbManager.listContacts(notSyncedOnly);
    }

    /**
     * This only affects calls to execute made after it, since execute reads the flag each time it
     * runs.
     */
    public void setNotSyncedOnly(boolean notSyncedOnly) {
        this.notSyncedOnly = notSyncedOnly;
    }
}
