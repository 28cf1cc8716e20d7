/*
 * Triggers an alert through EmergencyClient.putAlert, taking no input and emitting the client's
 * Boolean result.
 */
package io.zalderel.droid.beacon.domain.emergency;

import io.zalderel.droid.beacon.data.cloud.client.EmergencyClient;
import io.zalderel.droid.beacon.domain.UseCase;

import rx.Observable;

public class PutAlertUseCase implements UseCase<Boolean> {

    private EmergencyClient emergencyClient = new EmergencyClient();

    @Override
    public Observable<Boolean> execute() {
        return emergencyClient.putAlert();
    }
}
