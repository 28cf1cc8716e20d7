/*
 * Pulls a page of a chat's messages from the server and saves them all locally. It then hands the
 * saved list, with the chat id, to the temporary message store, whose list is the final result.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.db.MessageDBManager;
import io.zalderel.droid.beacon.data.db.TempMessageDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Message;

import java.util.List;

import rx.Observable;

public class FetchAPIMessagesUseCase implements UseCase<List<Message>> {

    private ChatClient client;
    private MessageDBManager dbManager;
    private TempMessageDBManager tempDBManager;
    private String userId;
    private String chatId;
    /**
     * Both stay -1 unless setPage or setSize is called before execute, which reads them when it
     * builds the request.
     */
    private int page = -1;
    private int size = -1;


    public FetchAPIMessagesUseCase(String userId, String chatId){
        this.client = new ChatClient();
        this.dbManager = new MessageDBManager();
        this.tempDBManager = new TempMessageDBManager();
        this.chatId = chatId;
        this.userId = userId;
    }

    @Override
    public Observable<List<Message>> execute() {
        return this.client.getMessages(userId, chatId, page, size)
                .flatMap(list -> this.dbManager.saveAll(list))
                .flatMap(messages -> this.tempDBManager.listTempMessagesFromChat(chatId, messages));

    }

    public void setPage(int page){
        this.page=page;
    }

    public void setSize(int size){
        this.size = size;
    }
}
