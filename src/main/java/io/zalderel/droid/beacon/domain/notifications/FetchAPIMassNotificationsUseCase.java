/*
 * Fetches a user's mass notifications from the chat client, saves each one through the database
 * manager and emits the saved items as a single list, so a subscriber receives the stored results
 * rather than the raw response.
 */
package io.zalderel.droid.beacon.domain.notifications;

import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.db.MassNotificationDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.MassNotification;

import java.util.List;

import rx.Observable;

public class FetchAPIMassNotificationsUseCase implements UseCase<List<MassNotification>> {

    // constants
    private static final String TAG = "FetchAPINotificationsUs";

    private MassNotificationDBManager dbManager = new MassNotificationDBManager();
    private ChatClient client = new ChatClient();

    // data
    private String userId;

    public FetchAPIMassNotificationsUseCase(String userId ) {

        this.userId = userId;

    }

    @Override
    public Observable<List<MassNotification>> execute() {

        // flatMap can interleave the saves, so the list order may differ from the response order.
        // An empty response yields an empty list, and one failed save errors the whole result.
        return client.getMassNotifications(this.userId)
                .flatMap(notifications -> Observable.from(notifications))
                .flatMap(notification -> dbManager.saveMassNotification(notification))
                .toList();

    }
}
