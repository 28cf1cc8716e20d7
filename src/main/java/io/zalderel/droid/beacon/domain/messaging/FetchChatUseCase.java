/*
 * Fetches one chat for a user from the server, removes the user from it, and saves the result to
 * the local chat store, emitting what the save emits.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.db.ChatDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Chat;

import rx.Observable;

public class FetchChatUseCase implements UseCase<Chat> {

    private static final String TAG = "FetchChatUseCase";
    private ChatDBManager dbManager;
    private ChatClient client;
    private String userId;
    private String chatId;

    public FetchChatUseCase(String userId, String chatId){
        this.dbManager = new ChatDBManager();
        this.client = new ChatClient();
        this.userId= userId;
        this.chatId = chatId;
    }

    @Override
    public Observable<Chat> execute() {
        return this.client.getChat(this.userId, this.chatId)
                .flatMap(chat->{
                    // Self is removed before saving, as FetchAPIChatsUseCase also does, so the
                    // local copy has the same shape whichever use case wrote it.
                    chat.removeSelf(userId);
                    return this.dbManager.saveChat(chat);
                });
    }
}
