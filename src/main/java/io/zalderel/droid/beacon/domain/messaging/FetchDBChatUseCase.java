/*
 * Looks up a single chat in the local database by a participant id rather than a chat id, with no
 * network call. FetchDBChatWithIdUseCase covers lookup by chat id.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.db.ChatDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Chat;

import rx.Observable;

public class FetchDBChatUseCase implements UseCase<Chat> {
    private String participantId;
    private ChatDBManager dbManager;

    public FetchDBChatUseCase(String participantId){
        this.dbManager = new ChatDBManager();
        this.participantId = participantId;
    }

    @Override
    public Observable<Chat> execute() {
        return this.dbManager.getChat(participantId);
    }
}
