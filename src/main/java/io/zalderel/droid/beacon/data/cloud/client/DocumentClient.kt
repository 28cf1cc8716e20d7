package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.DocumentApi
import io.zalderel.droid.beacon.entities.Document
import javax.inject.Inject
import rx.Observable

/**
 * Client to communicate with [DocumentApi].
 *
 * @property api API for retrieving content
 */
class DocumentClient : Any() {

    @Inject
    internal lateinit var api: DocumentApi

    init {
        // Injection at construction fills api before any request is made.
        BeaconApp.get().appComponent.inject(this)
    }

    /**
     * Get all accessible documents for user

     * @return [List] of documents
     */
    fun getDocuments(): Observable<List<Document>> {
        // Each subscription issues the request again.
        return api.getDocuments()
    }

}
