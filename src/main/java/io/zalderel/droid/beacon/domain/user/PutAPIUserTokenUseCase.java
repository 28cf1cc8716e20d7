/*
 * Sends the PushToken given at construction to the user client's putPushToken and returns its
 * Boolean observable.
 */
package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.PushToken;

import rx.Observable;

public class PutAPIUserTokenUseCase implements UseCase<Boolean> {
    private UserClient userClient = new UserClient();
    /**
     * Stored as passed, with no null check, and the same token is sent again on each call to
     * execute.
     */
    private PushToken token;

    public PutAPIUserTokenUseCase(PushToken token) {
        this.token = token;
    }

    @Override
    public Observable<Boolean> execute() {
        return userClient.putPushToken(token);
    }
}
