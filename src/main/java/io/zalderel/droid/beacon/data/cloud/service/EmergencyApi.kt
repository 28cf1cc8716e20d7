/*
 * Declares two emergency requests, both returning Result so failures come back as values.
 */
package io.zalderel.droid.beacon.data.cloud.service

import retrofit2.adapter.rxjava.Result
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import rx.Observable

interface EmergencyApi {
    @PUT("users/_myself")
    fun putAlert(@Body params: Map<String, String>): Observable<Result<Any>>

    @POST("emergencies/{phone}")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun postEmergency(@Path("phone") phoneNumber: String): Observable<Result<Any>>
}
