/*
 * Fetches a single report from the server, emitting whatever ReportClient.getReport returns for
 * the id given at construction.
 */
package io.zalderel.droid.beacon.domain.emergency;

import io.zalderel.droid.beacon.data.cloud.client.ReportClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Report;

import rx.Observable;

public class FetchAPIReportUseCase implements UseCase<Report> {

    private ReportClient reportClient = new ReportClient();
    private String reportId;

    public FetchAPIReportUseCase(String reportId) {
        this.reportId = reportId;
    }

    @Override
    public Observable<Report> execute() {
        return reportClient.getReport(reportId);
    }
}
