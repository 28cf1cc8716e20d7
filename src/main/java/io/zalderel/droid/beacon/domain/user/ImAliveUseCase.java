/*
 * Calls the user client's putUserViaQuery with an empty query map and returns its Boolean
 * observable: the same call the check-in makes, but with no "ci" entry.
 */
package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.UseCase;

import java.util.HashMap;

import rx.Observable;

public class ImAliveUseCase implements UseCase<Boolean> {
    private UserClient client = new UserClient();

    @Override
    public Observable<Boolean> execute() {
        return client.putUserViaQuery(new HashMap<>());
    }
}
