/*
 * For one chat id, requests data from the chat client and stores the returned Chat through the
 * chat database manager, emitting what the save emits.
 */
package io.zalderel.droid.beacon.domain.notifications;

import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.db.ChatDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Chat;

import rx.Observable;

public class FetchNotificationUseCase implements UseCase<Chat>{

    private ChatDBManager dbManager = new ChatDBManager();
    private ChatClient client = new ChatClient();

    private String chatId;

    public FetchNotificationUseCase(String chatId) {

        this.chatId = chatId;

    }

    @Override
    public Observable<Chat> execute() {

        // The save runs only after the request emits. A request error reaches the subscriber
        // without any save.
        return client.getMassNotification( chatId )
                .flatMap(chat -> dbManager.saveChat(chat));

    }

}
