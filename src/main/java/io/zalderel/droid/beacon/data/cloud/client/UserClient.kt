/*
 * Handles sign-up, verification, credentials, password reset, teams, push tokens and user updates
 * through an injected UserApi. Retrofit is injected too, so tryParseErrorBody and the
 * errorBodyAsEntity extension can decode the HTTP error body of a failed sign-up or verification
 * call into a LoginResponse. Both fields are filled in init, which runs before the
 * tryParseErrorBody initializer, and the transformer reads retrofit only when an error arrives.
 */
package io.zalderel.droid.beacon.data.cloud.client

import android.util.Log
import io.zalderel.droid.beacon.BuildConfig
import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.UserApi
import io.zalderel.droid.beacon.entities.Configuration
import io.zalderel.droid.beacon.entities.LoginResponse
import io.zalderel.droid.beacon.entities.PushToken
import io.zalderel.droid.beacon.entities.Team
import io.zalderel.droid.beacon.entities.User
import io.zalderel.droid.beacon.entities.UserCredentials
import io.zalderel.droid.beacon.helpers.RxJavaStackTracer
import io.zalderel.droid.beacon.helpers.extensions.nullIfEmpty
import javax.inject.Inject
import retrofit2.HttpException
import retrofit2.Retrofit
import rx.Observable

class UserClient {

    @Inject
    lateinit var api: UserApi

    @Inject
    lateinit var retrofit: Retrofit

    init {
        BeaconApp.get().appComponent.inject(this)
    }

    // Turns a failed request into the LoginResponse sent in the HTTP error body, or null if there is none
    private val tryParseErrorBody = Observable.Transformer<LoginResponse, LoginResponse> { observable ->
        observable.onErrorReturn { e ->
            Log.e("UserClient", "error processing request", e)
            // The HttpException may arrive directly or wrapped in a TracedException, whose
            // rootCause is then checked. Any other error yields null instead of failing the
            // stream.
            val httpException =
                e as? HttpException ?: (e as? RxJavaStackTracer.OperatorTraceOnError.TracedException)?.rootCause() as? HttpException
            httpException?.errorBodyAsEntity(retrofit)
        }.onErrorReturn { e ->
            Log.e("UserClient", "error parsing error body", e);
            null
        }
    }

    fun createAccount(email: String?, phone: String?, name: String?): Observable<LoginResponse> {
        return api.createAccount(
            mapOf(
                "email" to email.nullIfEmpty,
                "phone" to phone.nullIfEmpty,
                "name" to name.nullIfEmpty,
            )
        ).compose(tryParseErrorBody)
    }

    fun verify(email: String?, phone: String?): Observable<LoginResponse> {
        return api.verify(email.nullIfEmpty, phone.nullIfEmpty, branding)
            .compose(tryParseErrorBody)
    }

    fun credentials(email: String?, phone: String?, pin: String?): Observable<UserCredentials> {
        return api.credentials(email, phone, pin, branding)
    }

    fun resetPassword(email: String): Observable<Int> {
        // The full URL is built from the build-time base plus a fixed path. The result is the HTTP
        // status code, e.g. 200 or 404, or 0 when no response exists.
        return api.resetPassword(BuildConfig.RESET_PASSWORD_BASE_URL + "public/passphrase-reset/email-lookup.php", email).map { result -> result.response()?.code() ?: 0 }
    }

    fun getUserTeams(): Observable<List<Team>> {
        return api.getUserTeams()
    }

    fun putPushToken(pushToken: PushToken): Observable<Boolean> {
        return api.putPushToken(pushToken).map { !it.isError }
    }

    fun getUserAccountConfiguration(accountId: String): Observable<Configuration> {
        return api.getUserAccountConfiguration(accountId)
    }

    fun getSelf(): Observable<User> {
        return api.getSelf()
    }

    fun putUserViaBody(params: Map<String, Any?>): Observable<Boolean> {
        return api.putUserViaBody(params).map { !it.isError }
    }

    fun putUserViaQuery(params: Map<String, Any?>): Observable<Boolean> {
        // isError covers only transport failures; a refused request (4xx, 5xx) is no success either.
        return api.putUserViaQuery(params).map { it.response()?.isSuccessful == true }
    }

    /**
     * Always null, so verify and credentials pass null for branding.
     */
    private val branding: String?
        get() = null

}

private inline fun <reified Entity> HttpException.errorBodyAsEntity(retrofit: Retrofit): Entity? {
    // Entity must be reified so its class can be handed to Retrofit, which looks up a converter
    // with no annotations. The result is null when the response has no error body.
    return retrofit.responseBodyConverter<Entity>(Entity::class.java, arrayOf())
        .let { converter ->
            response().errorBody()?.let { responseBody -> converter.convert(responseBody) }
        }
}
