package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.cloud.client.LayerClient;
import io.zalderel.droid.beacon.data.db.LayerDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Layer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Fetches layers from the server, drops hidden ones and saves the rest locally.
 */
public class FetchAPILayersUseCase implements UseCase<List<Layer>> {
    private LayerClient layerClient = new LayerClient();
    private LayerDBManager dbManager = new LayerDBManager();
    private Set<String> hidden = new HashSet<>();

    /**
     * A null set keeps the empty default, so no layer is filtered out. A given set is held by
     * reference, not copied.
     */
    public FetchAPILayersUseCase(Set<String> hiddenLayers) {
        if (hiddenLayers != null) {
            hidden = hiddenLayers;
        }
    }

    @Override
    public Observable<List<Layer>> execute() {
        // Hidden layers are dropped before saving, so they never reach the database. The rest are
        // saved together, so a map fetch that reads the table meanwhile never sees only some.
        return layerClient.getLayers()
                .subscribeOn(Schedulers.io())
                .flatMap(Observable::from)
                .filter(layer -> !hidden.contains(layer.layerId))
                .toList()
                .flatMap(layers -> dbManager.saveLayers(layers));
    }
}
