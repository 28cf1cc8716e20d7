/*
 * Loads feed entries from the report client, choosing the alerts or the proximity endpoint by
 * which constructor was used. It then sorts the result newest first by creation time.
 */
package io.zalderel.droid.beacon.domain.other;

import io.zalderel.droid.beacon.data.cloud.client.ReportClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.FeedEntry;

import java.util.Collections;
import java.util.List;

import rx.Observable;

public class FetchFeedUseCase implements UseCase<List<FeedEntry>>{

    private ReportClient client = new ReportClient();

    private String layers;
    private boolean alerts;
    private boolean expand = false;
    private int radius = 25;

    public FetchFeedUseCase(String layers, int radius ) {

        this.radius = radius;
        this.layers = layers;

    }

    public FetchFeedUseCase(String layers, boolean alert ) {

        this.layers = layers;
        this.alerts = alert;

    }

    @Override
    public Observable<List<FeedEntry>> execute() {

        // The radius constructor leaves alerts false, so that instance always takes the proximity
        // branch. The alerts branch sends no radius, and expand stays false in both branches.
        return (alerts ? client.getAlertsFeed(this.layers, this.expand) : client.getProximityFeed(this.layers, this.expand, this.radius))
                .map(feedEntries -> {

                    Collections.sort(feedEntries, (lhs, rhs) -> {

                        // Negating the compare sorts in descending order: an entry with createdOn
                        // 200 comes before one with 100. The list is sorted in place, and that
                        // same list is emitted.
                        return -Double.compare(lhs.object.createdOn, rhs.object.createdOn);

                    });

                    return feedEntries;

                });


    }

}
