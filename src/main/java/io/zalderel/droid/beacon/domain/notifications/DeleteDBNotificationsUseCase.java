/*
 * Wraps deleting the stored notifications of one chat as a use case, returning the database
 * manager's Boolean observable unchanged.
 */
package io.zalderel.droid.beacon.domain.notifications;

import io.zalderel.droid.beacon.data.db.NotificationDBManager;
import io.zalderel.droid.beacon.domain.UseCase;

import rx.Observable;

public class DeleteDBNotificationsUseCase implements UseCase<Boolean>{

    private NotificationDBManager dbManager = new NotificationDBManager();

    private String chatId;

    public DeleteDBNotificationsUseCase(String chatId ) {

        this.chatId = chatId;

    }

    @Override
    public Observable<Boolean> execute() {

        // The chat id fixed at construction is passed on as is, null included.
        return dbManager.delete(chatId);

    }
}
