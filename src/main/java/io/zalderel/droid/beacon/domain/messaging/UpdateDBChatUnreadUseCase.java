/*
 * Writes the given unread count for one chat into the local chat store through ChatDBManager and
 * emits the Integer that updateUnread produces. The server is not contacted.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.db.ChatDBManager;
import io.zalderel.droid.beacon.domain.UseCase;

import rx.Observable;

public class UpdateDBChatUnreadUseCase implements UseCase<Integer> {

    private ChatDBManager dbManager;
    private String chatId;
    private int unread;

    public UpdateDBChatUnreadUseCase(String chatId, int unread){
        this.dbManager = new ChatDBManager();
        this.chatId = chatId;
        this.unread = unread;

    }
    @Override
    public Observable<Integer> execute() {
        return this.dbManager.updateUnread(this.chatId, this.unread);
    }
}
