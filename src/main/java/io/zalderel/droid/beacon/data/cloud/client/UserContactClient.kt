/*
 * Forwards contact requests to an injected Retrofit interface and reduces the delete response to a
 * success flag.
 */
package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.UserContactApi
import io.zalderel.droid.beacon.entities.Contact
import javax.inject.Inject
import rx.Observable

class UserContactClient {
    @Inject
    internal lateinit var api: UserContactApi

    /**
     * Runs at construction, so api is set before any method uses it.
     */
    init {
        BeaconApp.get().appComponent.inject(this)
    }

    fun postContact(contact: Contact, userId: String): Observable<Contact> {
        return api.postContact(contact, userId)
    }

    fun getEmergencyContacts(): Observable<List<Contact>> {
        return api.getEmergencyContacts()
    }

    fun deleteContact(contactId: String): Observable<Boolean> {
        // Result carries transport failures as values, so this emits false for those and true for
        // any response that was received.
        return api.deleteContact(contactId).map {
            !it.isError
        }
    }
}
