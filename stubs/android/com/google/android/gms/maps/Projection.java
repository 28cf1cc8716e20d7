// Stand-in for the Google Maps SDK renderer (play-services-maps): the visible region, computed in web
// mercator from the camera and the view's size (256dp tiles), taken when getProjection is called.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final double MAX_LAT = 85.05112878;
    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, int width, int height, float density) {
        double world = worldSize(camera.zoom, density);
        double cx = x(camera.target.longitude) * world, cy = y(camera.target.latitude) * world;
        boolean wholeWidth = width >= world;
        double west = wholeWidth ? -180 : lng((cx - width / 2.0) / world);
        double east = wholeWidth ? 180 : lng((cx + width / 2.0) / world);
        LatLng sw = new LatLng(lat(Math.min(world, cy + height / 2.0) / world), west);
        LatLng ne = new LatLng(lat(Math.max(0, cy - height / 2.0) / world), east);
        visibleRegion = new VisibleRegion(new LatLngBounds(sw, ne));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    /** Width of the whole world in px at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Mercator x and y as fractions of the world (0..1, y grows southwards), and back. */
    static double x(double lng) {
        return (lng + 180) / 360;
    }

    static double y(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double lng(double x) {
        return x * 360 - 180;
    }

    static double lat(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
