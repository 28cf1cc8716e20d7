/*
 * Sends a check-in by passing a query map to the user client's putUserViaQuery and returning its
 * Boolean observable. The map always carries "ci" set to "1", plus any entries held in the params
 * field.
 */
package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.UseCase;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

public class CheckInUseCase implements UseCase<Boolean> {
    private UserClient client = new UserClient();
    private Map<String, String> params = new HashMap<>();

    @Override
    public Observable<Boolean> execute() {
        // A new map on each call keeps one execution's entries out of the next. The field is
        // merged in after "ci", so a "ci" key there would replace "1".
        Map<String, String> params = new HashMap<>();
        params.put("ci", "1");
        if (!this.params.isEmpty()) {
            params.putAll(this.params);
        }
        return client.putUserViaQuery(params);
    }
}
