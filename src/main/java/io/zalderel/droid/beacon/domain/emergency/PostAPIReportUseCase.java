/*
 * Sends a new report, described by the CreateReportModel given at construction, to the server
 * through ReportClient, and emits the client's Boolean result.
 */
package io.zalderel.droid.beacon.domain.emergency;

import io.zalderel.droid.beacon.data.cloud.client.ReportClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.CreateReportModel;

import rx.Observable;

public class PostAPIReportUseCase implements UseCase<Boolean> {
    private ReportClient client = new ReportClient();
    private CreateReportModel report;

    public PostAPIReportUseCase(CreateReportModel report) {
        this.report = report;
    }

    @Override
    public Observable<Boolean> execute() {
        return client.postReport(report);
    }
}
