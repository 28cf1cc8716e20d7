/*
 * Cluster manager that also records a position for each user id, so callers can find where a
 * user's item sits. Only LocationItem entries are recorded. A later item for the same user
 * overwrites the earlier position.
 */
package io.zalderel.droid.beacon.ui.home.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;

public class UserLocationClusterManager<T extends ClusterItem> extends ClusterManager<T> {

    private Map<String, LatLng> locations = new HashMap<>();

    public UserLocationClusterManager(Context context, GoogleMap map) {
        super(context, map);
    }

    @Override
    public void addItem(T item) {
        super.addItem(item);
        if (item instanceof LocationItem) {
            LocationItem locationItem = (LocationItem) item;
            locations.put(locationItem.getUserLocation().userId, locationItem.getPosition());
        }
    }


    /**
     * Returns null for a user id that was never added.
     */
    public LatLng getPosition(String userId) {
        return locations.get(userId);
    }
}
