/*
 * Reads one chat from the local database by its chat id, without touching the server.
 * FetchDBChatUseCase finds a chat by participant id instead.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.db.ChatDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Chat;

import rx.Observable;

public class FetchDBChatWithIdUseCase implements UseCase<Chat> {

    private ChatDBManager dbManager;
    private String chatId;

    public FetchDBChatWithIdUseCase(String chatId){
        this.dbManager = new ChatDBManager();
        this.chatId = chatId;
    }


    @Override
    public Observable<Chat> execute() {
        return this.dbManager.getChatWithId(this.chatId);
    }
}
