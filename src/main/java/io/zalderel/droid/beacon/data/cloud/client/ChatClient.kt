package io.zalderel.droid.beacon.data.cloud.client

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.service.ChatApi
import io.zalderel.droid.beacon.entities.Chat
import io.zalderel.droid.beacon.entities.MassNotification
import io.zalderel.droid.beacon.entities.Message
import javax.inject.Inject
import rx.Observable

/**
 * Client to communicate with [ChatApi].
 *
 * @property api API for retrieving content
 */
class ChatClient {

    @Inject
    internal lateinit var api: ChatApi

    /**
     * Injection runs at construction, so api is ready before any method is called.
     */
    init {
        BeaconApp.get().appComponent.inject(this)
    }

    /**
     * Get chats

     */
    fun getChats(userId: String): Observable<List<Chat>> {
        return api.getChats(userId)
    }

    /**
     * Get mass notifications

     */
    fun getMassNotifications(userId: String): Observable<List<MassNotification>> {
        return api.getMassNotifications(userId)
    }

    /**
     * Get messages for a chat

     * @param chatId id of chat
     * *
     * @param page pagination page
     * *
     * @param pageSize page size of events
     * *
     * @return [List] of messages
     */
    fun getMessages(userId: String, chatId: String, page: Int, pageSize: Int): Observable<List<Message>> {
        // A page or pageSize of zero or less is sent as null rather than as a number; for example,
        // page 0 with pageSize 20 sends null and 20.
        return api.getChat(userId, chatId, if (page > 0) page else null,
            if (pageSize > 0) pageSize else null).map { chat -> chat.messages }
    }

    /**
     * Get a chat of the user

     * @param chatId id of chat
     * *
     * @param userId id of user
     * *
     * @return the chat
     */
    fun getChat(userId: String, chatId: String): Observable<Chat> {
        return api.getChat(userId, chatId)
    }

    /**
     * Get a mass notification

     * @param notificationId id of notification
     * *
     * @return the notification as a chat
     */
    fun getMassNotification(notificationId: String): Observable<Chat> {
        return api.getMassNotification(notificationId)
    }

    /**
     * Get message

     * @param messageId id of message
     * *
     * @return the message
     */
    fun getMessage(messageId: String, senderId: String): Observable<Message> {
        // The API takes the sender id first, which is the reverse of this method's parameter
        // order.
        return api.getMessage(senderId, messageId)
    }

    /**
     * Posts a message to a chat

     * @param userId user posting the message
     * *
     * @param chat chat to post to
     * *
     * @param keepId whether the returned message should keep the id of the posted message
     * *
     * @return the chat's last message upon success
     */
    @JvmOverloads
    fun postMessage(userId: String, chat: Chat, keepId: Boolean = false): Observable<Message?> {
        // Emits null when the returned chat has no last message.
        return api.postMessage(userId, chat).map { postedChat ->
            if (keepId && chat.message != null && postedChat.lastMessage != null) {
                // With keepId, the posted message id overwrites the id on the returned message.
                // This happens only when both messages exist.
                postedChat.lastMessage!!.id = chat.message!!.id
            }
            postedChat.lastMessage
        }
    }

    /**
     * Deletes a chat

     * @param chatId id of chat
     * *
     * @return [Boolean] success
     */
    fun deleteChat(userId: String, chatId: String): Observable<Boolean> {
        // Success means the response has no error flag. Transport failures still arrive as
        // Observable errors, not as false.
        return api.deleteChat(userId, chatId).map { response -> !response.isError }
    }

}
