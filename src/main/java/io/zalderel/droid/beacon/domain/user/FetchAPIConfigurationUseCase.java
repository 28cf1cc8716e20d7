/*
 * Fetches the Configuration for the account id given at construction through the user client, and
 * subscribes to that request on the RxJava io scheduler.
 */
package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Configuration;

import rx.Observable;
import rx.schedulers.Schedulers;

public class FetchAPIConfigurationUseCase implements UseCase<Configuration> {
    private UserClient client = new UserClient();

    private String accountId;

    public FetchAPIConfigurationUseCase(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public Observable<Configuration> execute() {
        // subscribeOn makes the subscription start on Schedulers.io() instead of on the thread
        // that subscribes.
        return client.getUserAccountConfiguration(accountId)
                .subscribeOn(Schedulers.io());
    }
}
