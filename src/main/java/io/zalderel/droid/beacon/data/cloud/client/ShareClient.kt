/*
 * Sends share requests and link lookups through an injected SharingApi.
 */
package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.SharingApi
import io.zalderel.droid.beacon.entities.ShareContact
import io.zalderel.droid.beacon.entities.ShareResult
import javax.inject.Inject
import rx.Observable

class ShareClient {

    @Inject
    lateinit var sharingApi: SharingApi

    init {
        BeaconApp.get().appComponent.inject(this)
    }

    fun share(recipients: List<ShareContact>, countryCode: String?, reportId: String?, message: String?): Observable<Boolean> {
        // Wraps the report id, country code, message and recipients into one ShareRequest body,
        // with each nullable value passed as given. The result is then reduced to true unless it
        // reports an error.
        return sharingApi.share(
            SharingApi.ShareRequest(
                reportId, countryCode, message,
                SharingApi.ShareRequest.To(recipients)
            )
        ).map { !it.isError }
    }

    fun getLink(reportId: String?): Observable<ShareResult> {
        return sharingApi.getLink(reportId)
    }

}
