/*
 * Declares the contact requests used by UserContactClient: list contacts, add one under a user,
 * and delete one by id.
 */
package io.zalderel.droid.beacon.data.cloud.service

import io.zalderel.droid.beacon.entities.Contact
import retrofit2.adapter.rxjava.Result
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import rx.Observable

interface UserContactApi {
    @GET("contacts")
    fun getEmergencyContacts(): Observable<List<Contact>>

    @POST("users/{user_id}/contacts")
    fun postContact(@Body contact: Contact, @Path("user_id") userId: String): Observable<Contact>

    /**
     * Returns Result so the client can map transport failures to false.
     */
    @DELETE("contacts/{contact_id}")
    fun deleteContact(@Path("contact_id") contactId: String): Observable<Result<Any>>
}
