/*
 * Declares requests that share a report with contacts and that fetch its share link.
 */
package io.zalderel.droid.beacon.data.cloud.service

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.zalderel.droid.beacon.entities.ShareContact
import io.zalderel.droid.beacon.entities.ShareResult
import retrofit2.adapter.rxjava.Result
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

interface SharingApi {
    @POST("private/share")
    fun share(@Body params: ShareRequest): Observable<Result<Any>>

    @GET("private/share")
    fun getLink(@Query("rid") reportId: String?): Observable<ShareResult>

    data class ShareRequest(@SerializedName("report_id") @Expose val reportId: String?, @SerializedName("country_code") @Expose val countryCode: String?, @SerializedName("custom_message") @Expose val message: String?, @SerializedName("to") @Expose val to: To) {

        data class To(@Expose @SerializedName("other") val recipients: List<ShareContact>)
    }
}
