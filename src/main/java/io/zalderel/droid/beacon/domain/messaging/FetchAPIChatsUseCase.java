package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.db.ChatDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Chat;

import rx.Observable;

/**
 * Refreshes the local chat list from the server and emits each saved chat one at a time.
 */
public class FetchAPIChatsUseCase implements UseCase<Chat> {

    private ChatDBManager dbManager;
    private ChatClient client;
    private String userId;

    public FetchAPIChatsUseCase(String userId){
        this.dbManager = new ChatDBManager();
        this.client = new ChatClient();
        this.userId= userId;
    }

    @Override
    public Observable<Chat> execute() {
        return this.client.getChats(userId)
                .onErrorReturn(t->null)
                .flatMap(response -> {
                    // Local chats are cleared only when the server returned at least one chat, so
                    // an empty reply keeps the cached list.
                    if (response!=null && !response.isEmpty()){
                        this.dbManager.deleteChats();
                    }
                    return Observable.from(response);
                }).onErrorReturn(t->null)
                .flatMap(chat -> {
                    // Null items from the error fallback are skipped instead of saved. Self is
                    // removed first (as FetchChatUseCase does), so a one-to-one chat stores its
                    // other participant and can be found by a participants key.
                    if (chat!=null) {
                        chat.removeSelf(userId);
                        return this.dbManager.saveChat(chat);
                    }
                    return Observable.empty();
                });
    }
}
