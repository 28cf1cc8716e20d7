/*
 * Sends a new message to the server, wrapped in a Chat that carries the chat id and participants,
 * then saves the message the server returns into the local database. The outgoing message is built
 * inside execute, so its timestamp reflects when execute runs, not when the use case was created.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.db.MessageDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Chat;
import io.zalderel.droid.beacon.entities.Message;

import java.util.List;

import rx.Observable;

public class PostMessageUseCase implements UseCase<Message> {
    private ChatClient client;
    private String userId;
    private String chatId;
    private List<String> participants;
    private String messageText;
    private MessageDBManager dbManager;

    public PostMessageUseCase(String userId, String chatId, List<String> participants, String messageText){
        this.client= new ChatClient();
        this.userId = userId;
        this.chatId = chatId;
        this.participants= participants;
        this.messageText = messageText;
        this.dbManager = new MessageDBManager();
    }

    @Override
    public Observable<Message> execute() {
        Chat chat = makeChat(userId, chatId, participants, messageText);
        return this.client.postMessage(this.userId, chat)
                .flatMap(message -> {
                    return this.dbManager.save(message);
                });
    }

    private Chat makeChat(String authorId, String chatId, List<String> participants, String message){
        Chat chat= new Chat();
        chat.chatId= chatId;
        chat.participants= participants;

        Message msg= new Message();
        msg.authorId= authorId;
        msg.message= message;
        msg.chatId= chatId;
        // The current clock in milliseconds is divided by Constants.MILLIS_IN_SECONDS, so the
        // timestamp is stored in that unit rather than in raw milliseconds.
        msg.timestamp = System.currentTimeMillis()/Constants.MILLIS_IN_SECONDS;
        chat.message= msg;
        return chat;
    }
}
