// Stand-in for the Google Maps SDK renderer (play-services-maps): a marker kept in its map's list until
// removed; holds the options' position, title, snippet and icon, plus the tag and visibility.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private final String title;
    private final String snippet;
    final BitmapDescriptor icon;
    private LatLng position;
    private Object tag;
    private boolean visible = true;

    /** map is the owning map's marker list, which remove() takes this marker out of. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
