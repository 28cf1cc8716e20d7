/*
 * Reads the stored layers from the local database and drops every layer whose layerId is in the
 * hidden set, emitting the rest as one list.
 */
package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.db.LayerDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Layer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;

public class FetchDBLayersUseCase implements UseCase<List<Layer>> {
    private LayerDBManager dbManager = new LayerDBManager();
    /**
     * Starts empty, so a null constructor argument hides nothing. A non-null set is kept by
     * reference.
     */
    private Set<String> hidden = new HashSet<>();

    public FetchDBLayersUseCase(Set<String> hiddenLayers) {
        if (hiddenLayers != null) {
            hidden = hiddenLayers;
        }
    }

    @Override
    public Observable<List<Layer>> execute() {
        // flatMap splits the list into single layers for filter, and toList gathers the survivors
        // back into one list, which is empty, not missing, when every layer is hidden.
        return dbManager.listLayers()
                .flatMap(Observable::from)
                .filter(layer -> !hidden.contains(layer.layerId))
                .toList();
    }
}
