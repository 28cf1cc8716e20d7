/*
 * Declares one GET that fetches the full document list without parameters.
 */
package io.zalderel.droid.beacon.data.cloud.service

import io.zalderel.droid.beacon.entities.Document
import retrofit2.http.GET
import rx.Observable

interface DocumentApi {
    @GET("documents")
    fun getDocuments(): Observable<List<Document>>
}
