// Stand-in for the Google Maps SDK renderer (play-services-maps): callback that receives the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
