/*
 * Asks the user client to reset the password for the email given at construction and passes on its
 * Integer observable unchanged.
 */
package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.UseCase;

import rx.Observable;

public class ResetPassphraseUseCase implements UseCase<Integer> {
    private UserClient client = new UserClient();
    /**
     * Not checked here, so a null or empty email is handed to resetPassword as it is.
     */
    private String email;

    public ResetPassphraseUseCase(String email) {
        this.email = email;
    }

    @Override
    public Observable<Integer> execute() {
        return client.resetPassword(this.email);
    }
}
