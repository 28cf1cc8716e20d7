// Stand-in for the Google Maps SDK renderer (play-services-maps): a latitude/longitude box; when
// southwest.longitude > northeast.longitude it crosses the antimeridian.
package com.google.android.gms.maps.model;

/**
 * Equality here is by identity, unlike the Maps SDK, where equal corners make equal bounds.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Nothing checks that southwest latitude is at most northeast latitude, unlike the Maps SDK,
     * which throws IllegalArgumentException.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude && spans(point.longitude);
    }

    private boolean spans(double lng) {
        return southwest.longitude <= northeast.longitude ? lng >= southwest.longitude && lng <= northeast.longitude
                : lng >= southwest.longitude || lng <= northeast.longitude;
    }

    /** The smallest box holding this one and the point; the longitude side that grows least is moved. */
    public LatLngBounds including(LatLng point) {
        double west = southwest.longitude, east = northeast.longitude;
        if (!spans(point.longitude)) {
            if ((west - point.longitude + 360) % 360 < (point.longitude - east + 360) % 360) west = point.longitude;
            else east = point.longitude;
        }
        return new LatLngBounds(new LatLng(Math.min(southwest.latitude, point.latitude), west),
                new LatLng(Math.max(northeast.latitude, point.latitude), east));
    }

    public LatLng getCenter() {
        double east = northeast.longitude < southwest.longitude ? northeast.longitude + 360 : northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2);
    }

    public static final class Builder {
        private LatLngBounds bounds;

        public Builder include(LatLng point) {
            bounds = bounds == null ? new LatLngBounds(point, point) : bounds.including(point);
            return this;
        }

        public LatLngBounds build() {
            if (bounds == null) throw new IllegalStateException("no included points");
            return bounds;
        }
    }
}
