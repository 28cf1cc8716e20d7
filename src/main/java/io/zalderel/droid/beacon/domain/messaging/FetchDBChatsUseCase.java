/*
 * Lists the chats stored in the local database through ChatDBManager, with no server call.
 * FetchAPIChatsUseCase is what refills that store from the server.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.db.ChatDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Chat;

import java.util.List;

import rx.Observable;

public class FetchDBChatsUseCase implements UseCase<List<Chat>> {

    private ChatDBManager dbManager;

    public FetchDBChatsUseCase(){
        this.dbManager = new ChatDBManager();
    }

    @Override
    public Observable<List<Chat>> execute() {
        return this.dbManager.listChats();
    }
}
