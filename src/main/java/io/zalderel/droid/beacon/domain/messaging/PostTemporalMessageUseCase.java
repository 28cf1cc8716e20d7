/*
 * Resends each message listed by the temporary store. Each one is rebuilt as a Chat keeping its id
 * and timestamp and posted with the true flag. When the server answers with a message, the entry
 * is deleted from the temporary store and that message is saved as a regular message and emitted.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.db.MessageDBManager;
import io.zalderel.droid.beacon.data.db.TempMessageDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Chat;
import io.zalderel.droid.beacon.entities.Message;

import java.util.List;

import rx.Observable;

public class PostTemporalMessageUseCase implements UseCase<Message> {
    private static final String TAG = "PostTempMessageUC";
    private TempMessageDBManager tempMessagesDbManager;
    private MessageDBManager messagesDbManager;
    private ChatClient client;

    public PostTemporalMessageUseCase(){
        this.tempMessagesDbManager = new TempMessageDBManager();
        this.messagesDbManager = new MessageDBManager();
        this.client = new ChatClient();
    }

    @Override
    public Observable<Message> execute() {
        return this.tempMessagesDbManager.listTempMessages()
                .flatMap(temp -> {
                    // Participants are left null, and the stored id and timestamp are copied, so
                    // the posted message keeps the values it was queued with.
                    Chat chat = makeChat(temp.authorId, temp.chatId, null, temp.message, temp.timestamp, temp.getId());
                    return this.client.postMessage(temp.authorId, chat, true);
                })
                .flatMap(msg->{
                    // A null response leaves the message queued for a later run. Otherwise the
                    // temporary row is deleted before the server's message is saved and emitted.
                    if (msg!=null){
                        return this.tempMessagesDbManager.delete(msg)
                                .flatMap(deletedTemp->this.messagesDbManager.save(msg));
                    }
                    return Observable.empty();
                });
    }

    private Chat makeChat(String authorId, String chatId, List<String> participants, String message, double timestamp, Long id){
        Chat chat= new Chat();
        chat.chatId= chatId;
        chat.participants= participants;

        Message msg= new Message();
        msg.authorId= authorId;
        msg.message= message;
        msg.chatId= chatId;
        msg.timestamp = timestamp;
        msg.setId(id);
        chat.message= msg;
        return chat;
    }
}
