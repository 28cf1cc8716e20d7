/*
 * Requests from ReportClient the map objects inside a rectangle bounded by two LatLng corners,
 * restricted to the given layer ids. The constructor stores all inputs, and execute forwards them
 * in one call.
 */
package io.zalderel.droid.beacon.domain.emergency;

import com.google.android.gms.maps.model.LatLng;

import io.zalderel.droid.beacon.data.cloud.client.ReportClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.MapObject;

import java.util.List;
import java.util.Set;

import rx.Observable;

public class FetchAPIReportsUseCase implements UseCase<List<MapObject>> {

    private ReportClient reportClient = new ReportClient();

    private LatLng northEast;
    private LatLng southWest;
    private Set<String> layerIds;
    /**
     * Passed through to getReports unchanged. Whatever effect it has on the results is decided by
     * the client, not here.
     */
    private boolean cluster;

    public FetchAPIReportsUseCase(LatLng northEast, LatLng southWest, Set<String> layerIds, boolean cluster) {
        this.northEast = northEast;
        this.southWest = southWest;
        this.layerIds = layerIds;
        this.cluster = cluster;
    }

    @Override
    public Observable<List<MapObject>> execute() {
        // The argument order differs from the constructor: cluster is passed before layerIds.
        return reportClient.getReports(northEast, southWest, cluster, layerIds);
    }
}
