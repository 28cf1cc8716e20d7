/*
 * Passes the email, phone and pin held since construction to the user client's credentials call
 * and returns its observable of UserCredentials.
 */
package io.zalderel.droid.beacon.domain.onboarding;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.UserCredentials;

import rx.Observable;

public class ConfirmRegistrationUseCase implements UseCase<UserCredentials>{

    private UserClient client = new UserClient();
    private String email;
    private String phone;
    private String pin;

    public ConfirmRegistrationUseCase(String email, String phone, String pin) {

        this.email = email;
        this.phone = phone;
        this.pin = pin;

    }

    @Override
    public Observable<UserCredentials> execute() {

        // The arguments go in the order email, phone, pin, matching the constructor, and they are
        // not checked.
        return client.credentials(this.email, this.phone, this.pin);

    }

}
