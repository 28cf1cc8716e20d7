/*
 * Declares the account requests: registration, verification, login credentials, reading the
 * current user with their teams and configuration, and updating that user through PUTs to
 * users/_myself.
 */
package io.zalderel.droid.beacon.data.cloud.service

import io.zalderel.droid.beacon.entities.Configuration
import io.zalderel.droid.beacon.entities.LoginResponse
import io.zalderel.droid.beacon.entities.PushToken
import io.zalderel.droid.beacon.entities.Team
import io.zalderel.droid.beacon.entities.User
import io.zalderel.droid.beacon.entities.UserCredentials
import retrofit2.adapter.rxjava.Result
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url
import rx.Observable

interface UserApi {
    @POST("private/registrations")
    fun createAccount(@Body params: Map<String, String?>): Observable<LoginResponse>

    @GET("registrations/EMPTY")
    fun verify(@Query("email") email: String?, @Query("phone") phone: String?, @Query("app") branding: String?): Observable<LoginResponse>

    /**
     * Same path as verify, but adding pin changes the response to credentials.
     */
    @GET("registrations/EMPTY")
    fun credentials(@Query("email") email: String?, @Query("phone") phone: String?, @Query("pin") pin: String?, @Query("app") branding: String?): Observable<UserCredentials>

    @GET("users/_myself")
    fun getSelf(): Observable<User>

    @GET("teams")
    fun getUserTeams(): Observable<List<Team>>

    @GET("accounts/{account_id}/configuration")
    fun getUserAccountConfiguration(@Path("account_id") accountId: String): Observable<Configuration>

    @PUT("users/_myself")
    fun putPushToken(@Body pushToken: PushToken): Observable<Result<Any>>

    @PUT("users/_myself")
    fun putUserViaBody(@Body params: @JvmSuppressWildcards Map<String, Any?>): Observable<Result<Any>>

    /**
     * Each entry goes into the query string, and Retrofit throws if a query map holds a null
     * value.
     */
    @PUT("users/_myself")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun putUserViaQuery(@QueryMap params: @JvmSuppressWildcards Map<String, Any?>): Observable<Result<Any>>

    @GET
    fun resetPassword(@Url url: String, @Query("email") email: String): Observable<Result<Any>>
}
