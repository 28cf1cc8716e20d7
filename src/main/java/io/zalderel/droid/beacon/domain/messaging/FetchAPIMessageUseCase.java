/*
 * Downloads one message by its id and sender through ChatClient and stores it in the local message
 * database, emitting whatever the save step emits.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.db.MessageDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Message;

import rx.Observable;

public class FetchAPIMessageUseCase implements UseCase<Message> {

    private ChatClient chatClient;
    private MessageDBManager dbManager;
    private String messageId;
    private String senderId;

    public FetchAPIMessageUseCase(String messageId, String senderId){
        this.chatClient= new ChatClient();
        this.dbManager = new MessageDBManager();
        this.messageId = messageId;
        this.senderId = senderId;
    }

    @Override
    public Observable<Message> execute() {
        // Errors from the network call are not caught here, so a failed fetch reaches the
        // subscriber and nothing is saved.
        return this.chatClient.getMessage(messageId, senderId)
                .flatMap(message->this.dbManager.save(message));
    }
}
