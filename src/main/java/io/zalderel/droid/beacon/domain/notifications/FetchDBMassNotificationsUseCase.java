/*
 * Reads the stored mass notifications from the local database without a network request and
 * returns the manager's list observable as is.
 */
package io.zalderel.droid.beacon.domain.notifications;

import io.zalderel.droid.beacon.data.db.MassNotificationDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.MassNotification;

import java.util.List;

import rx.Observable;

public class FetchDBMassNotificationsUseCase implements UseCase<List<MassNotification>> {

    private MassNotificationDBManager dbManager = new MassNotificationDBManager();

    public FetchDBMassNotificationsUseCase() {

    }

    @Override
    public Observable<List<MassNotification>> execute() {

        // No filtering or sorting happens here, so the order is whatever the manager emits.
        return dbManager.listMassNotification();

    }
}
