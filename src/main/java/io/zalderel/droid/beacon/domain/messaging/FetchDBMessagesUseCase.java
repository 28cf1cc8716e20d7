/*
 * Reads one page of a chat's messages from the local database and passes them, with the chat id,
 * to the temporary message store, whose list is emitted. No server call is made.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.db.MessageDBManager;
import io.zalderel.droid.beacon.data.db.TempMessageDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Message;

import java.util.List;

import rx.Observable;

public class FetchDBMessagesUseCase implements UseCase<List<Message>> {

    private MessageDBManager dbManager;
    private TempMessageDBManager tempDBManager;
    private String chatId;
    /**
     * Both stay -1 unless setPage or setSize is called before execute, the same defaults
     * FetchAPIMessagesUseCase uses.
     */
    private int page = -1;
    private int size = -1;

    public FetchDBMessagesUseCase(String chatId){
        this.dbManager = new MessageDBManager();
        this.tempDBManager = new TempMessageDBManager();
        this.chatId = chatId;
    }

    @Override
    public Observable<List<Message>> execute() {
        return this.dbManager.listMessagesFromChat(chatId, page, size)
                .flatMap(messages -> this.tempDBManager.listTempMessagesFromChat(chatId, messages));
    }

    public void setPage(int page){
        this.page=page;
    }

    public void setSize(int size){
       this.size = size;
    }
}
