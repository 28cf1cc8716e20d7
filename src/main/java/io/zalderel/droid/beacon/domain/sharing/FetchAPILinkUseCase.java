/*
 * Requests a share link for one report id from the share client and returns its ShareResult
 * observable unchanged.
 */
package io.zalderel.droid.beacon.domain.sharing;

import io.zalderel.droid.beacon.data.cloud.client.ShareClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.ShareResult;

import rx.Observable;

public class FetchAPILinkUseCase implements UseCase<ShareResult> {

    private ShareClient client = new ShareClient();
    private String reportId;

    public FetchAPILinkUseCase(String reportId) {

        this.reportId = reportId;

    }

    @Override
    public Observable<ShareResult> execute() {


        // The report id is fixed at construction and forwarded as is.
        return client.getLink(this.reportId);

    }

}
