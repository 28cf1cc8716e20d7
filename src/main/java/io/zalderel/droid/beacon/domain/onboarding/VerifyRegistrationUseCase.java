/*
 * Passes an email and phone to the user client's verify call and returns its LoginResponse
 * observable; unlike the confirm use case, it sends no pin.
 */
package io.zalderel.droid.beacon.domain.onboarding;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.LoginResponse;

import rx.Observable;

public class VerifyRegistrationUseCase implements UseCase<LoginResponse>{

    private UserClient client = new UserClient();
    private String email;
    private String phone;

    public VerifyRegistrationUseCase(String email, String phone) {

        this.email = email;
        this.phone = phone;

    }

    @Override
    public Observable<LoginResponse> execute() {

        // Both values are forwarded as stored, without validation.
        return client.verify(this.email, this.phone);

    }

}
