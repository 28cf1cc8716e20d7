/*
 * Returns the user client's getSelf observable unchanged. Unlike the configuration fetch, it sets
 * no scheduler here, so the subscriber decides which thread it runs on.
 */
package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.User;

import rx.Observable;

public class FetchAPIUserSelfUseCase implements UseCase<User> {
    private UserClient client = new UserClient();

    @Override
    public Observable<User> execute() {
        return client.getSelf();
    }
}
