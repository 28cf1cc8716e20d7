/*
 * Sends the ghosting value as a request-body parameter named "ghosting" through putUserViaBody,
 * where check-in uses query parameters.
 */
package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.UseCase;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

public class PutGhostingUseCase implements UseCase<Boolean> {
    private UserClient client = new UserClient();
    private int ghosting;

    public PutGhostingUseCase(int ghosting) {
        this.ghosting = ghosting;
    }

    @Override
    public Observable<Boolean> execute() {
        Map<String, String> params = new HashMap<>();
        // The int is sent as its decimal text, so 1 becomes "1". No range check is made, so any
        // int, negatives included, goes through.
        params.put("ghosting", Integer.toString(ghosting));
        return client.putUserViaBody(params);
    }
}
