/*
 * Declares the requests for a user's conversations and notifications. Each returns a cold
 * Observable that sends nothing until it is subscribed. Most of them take the user id as a path
 * segment.
 */
package io.zalderel.droid.beacon.data.cloud.service

import io.zalderel.droid.beacon.entities.Chat
import io.zalderel.droid.beacon.entities.MassNotification
import io.zalderel.droid.beacon.entities.Message
import retrofit2.adapter.rxjava.Result
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface ChatApi {
    @POST("users/{user_id}/conversations")
    fun postMessage(@Path("user_id") userId: String, @Body chat: Chat): Observable<Chat>

    @GET("users/{user_id}/notifications")
    fun getMassNotifications(@Path("user_id") userId: String): Observable<List<MassNotification>>

    @GET("users/{user_id}/conversations")
    fun getChats(@Path("user_id") userId: String): Observable<List<Chat>>

    /**
     * page and pageSize default to null, and Retrofit leaves null query values out, so a call
     * without them sends no paging parameters.
     */
    @GET("users/{user_id}/conversations/{chat_id}")
    fun getChat(@Path("user_id") userId: String, @Path("chat_id") chatId: String, @Query("page") page: Int? = null, @Query("page_size") pageSize: Int? = null): Observable<Chat>

    @GET("users/{user_id}/conversations/messages/{message_id}")
    fun getMessage(@Path("user_id") senderId: String, @Path("message_id") messageId: String): Observable<Message>

    @GET("notifications/{notification_id}")
    fun getMassNotification(@Path("notification_id") notificationId: String): Observable<Chat>

    /**
     * Returns Result so a failed delete arrives as a value rather than as an onError signal.
     */
    @DELETE("users/{user_id}/conversations/{chat_id}")
    fun deleteChat(@Path("user_id") userId: String, @Path("chat_id") chatId: String): Observable<Result<Any>>
}
