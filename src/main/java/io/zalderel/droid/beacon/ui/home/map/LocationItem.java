/*
 * Adapts a UserLocation to the map clustering library: its position is read once through
 * getLocation with the given contentKey and kept as a LatLng, and title and snippet are null. The
 * wrapped entry stays reachable for marker handling.
 */
package io.zalderel.droid.beacon.ui.home.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import io.zalderel.droid.beacon.entities.UserLocation;

public class LocationItem implements ClusterItem {
    private LatLng position;
    private UserLocation userLocation;

    public LocationItem(UserLocation userLocation, String contentKey) {
        this.userLocation = userLocation;
        // Later changes to the wrapped entry do not move the stored position.
        this.position = new LatLng(userLocation.getLocation(contentKey).getLatitude(),
                userLocation.getLocation(contentKey).getLongitude());
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public UserLocation getUserLocation() {
        return userLocation;
    }

    public static LocationItem makeLocationItem(UserLocation location, String contentKey){
        return new LocationItem(location, contentKey);
    }

}
