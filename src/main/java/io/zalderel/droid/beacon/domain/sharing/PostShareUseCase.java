/*
 * Sends a report, with a message and a country code, to a list of contacts through the share
 * client, emitting the client's Boolean result.
 */
package io.zalderel.droid.beacon.domain.sharing;

import io.zalderel.droid.beacon.data.cloud.client.ShareClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.ShareContact;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class PostShareUseCase implements UseCase<Boolean> {

    /**
     * This is a private copy, so later edits to the caller's list do not change the recipients.
     * Passing null makes addAll throw in the constructor.
     */
    private List<ShareContact> recipients = new ArrayList<>();
    private ShareClient client = new ShareClient();
    private String countryCode;
    private String reportId;
    private String message;

    public PostShareUseCase(List<ShareContact> recipients, String countryCode, String reportId, String message ) {

        this.recipients.addAll(recipients);
        this.countryCode = countryCode;
        this.reportId = reportId;
        this.message = message;

    }

    @Override
    public Observable<Boolean> execute() {


        return client.share(this.recipients, this.countryCode, this.reportId, this.message);

    }
}
