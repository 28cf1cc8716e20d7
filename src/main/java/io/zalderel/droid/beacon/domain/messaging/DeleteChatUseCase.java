/*
 * Deletes a chat on the server, then from the local chat store, then removes its stored messages.
 * Emits true only when the message step yields a non-empty result.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.db.ChatDBManager;
import io.zalderel.droid.beacon.data.db.MessageDBManager;
import io.zalderel.droid.beacon.domain.UseCase;

import rx.Observable;
import rx.schedulers.Schedulers;

public class DeleteChatUseCase implements UseCase<Boolean> {

    private MessageDBManager messageDBManager;
    private ChatDBManager chatDBManager;
    private ChatClient client;
    private String userId;
    private String chatId;

    public DeleteChatUseCase(String userId, String chatId){
        this.messageDBManager = new MessageDBManager();
        this.chatDBManager = new ChatDBManager();
        this.client = new ChatClient();
        this.userId = userId;
        this.chatId = chatId;
    }

    @Override
    public Observable<Boolean> execute() {
        // A server failure becomes false and is never inspected, so local cleanup still runs after
        // a failed remote delete.
        return this.client.deleteChat(userId, chatId)
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> false)
                .flatMap(response-> chatDBManager.deleteChat(chatId))
                .onErrorReturn(t->null)
                .flatMap(response -> {
                    // A null from the error fallback, or an empty local delete result, skips
                    // message removal and ends as false.
                    if (response!=null && !response.isEmpty()){
                        return messageDBManager.deleteMessagesFromChat(response);
                    } else {
                        return Observable.just(null);
                    }
                })
                .flatMap(response -> Observable.just(response!=null && !response.isEmpty()));
    }
}
