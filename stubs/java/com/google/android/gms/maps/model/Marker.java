/*
 * Plain stand-in for the Google Maps SDK (a renderer backed by Google Play services, which
 * Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.maps.model;

/**
 * A marker placed on a map. The map that owns it is told when the marker changes, so it can redraw
 * it and show or hide its info window.
 */
public final class Marker {

    /** The map side of a marker: the stand-in GoogleMap implements it. */
    public interface Host {
        void onMarkerChanged(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private boolean draggable;
    private Object tag;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Moves the marker (the stand-in map calls it while the marker is dragged). */
    public void setPosition(LatLng position) {
        this.position = position;
        host.onMarkerChanged(this);
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }
}
