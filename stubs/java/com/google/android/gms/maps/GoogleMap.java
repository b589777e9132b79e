/*
 * Plain stand-in for the Google Maps SDK (a renderer backed by Google Play services, which
 * Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in map: keeps its markers and camera, shows one info window at a time, and calls the
 * listeners when its view is tapped, long pressed, or a draggable marker is dragged (see MapSurface).
 */
public final class GoogleMap implements Marker.Host {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private MapSurface surface;

    GoogleMap() {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Moves the camera at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        cameraZoom = Math.max(2f, Math.min(21f, update.zoom));
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    /** Removes every marker (and so the info window). */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        if (surface != null) surface.showInfoWindow(null, null);
        redraw();
    }

    // ---- what MapSurface reads and reports ----

    List<Marker> markers() {
        return Collections.unmodifiableList(markers);
    }

    LatLng cameraTarget() {
        return cameraTarget;
    }

    float cameraZoom() {
        return cameraZoom;
    }

    void moveCameraTarget(LatLng target) {
        cameraTarget = target;
        redraw();
    }

    void attach(MapSurface surface) {
        this.surface = surface;
        if (infoWindowMarker != null) showInfoWindow(infoWindowMarker);
        redraw();
    }

    void detach(MapSurface surface) {
        if (this.surface == surface) this.surface = null;
    }

    void mapClicked(LatLng latLng) {
        if (infoWindowMarker != null) hideInfoWindow(infoWindowMarker);
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }

    void mapLongClicked(LatLng latLng) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(latLng);
    }

    /** A tap on a marker shows its info window, as the map does when no marker click listener is set. */
    void markerClicked(Marker marker) {
        marker.showInfoWindow();
    }

    void infoWindowClicked() {
        if (infoWindowMarker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    void dragStarted(Marker marker) {
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
    }

    void dragged(Marker marker) {
        if (markerDragListener != null) markerDragListener.onMarkerDrag(marker);
    }

    void dragEnded(Marker marker) {
        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
    }

    // ---- Marker.Host ----

    @Override
    public void onMarkerChanged(Marker marker) {
        if (surface != null && marker == infoWindowMarker) surface.positionInfoWindow();
        redraw();
    }

    @Override
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) return;
        infoWindowMarker = marker;
        if (surface == null) return;
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            if (marker.getTitle() == null) {
                infoWindowMarker = null;
                surface.showInfoWindow(null, null);
                return;
            }
            TextView title = new TextView(surface.getContext());
            title.setText(marker.getTitle());
            title.setBackgroundColor(0xFFFFFFFF);
            title.setPadding(16, 8, 16, 8);
            view = title;
        }
        surface.showInfoWindow(marker, view);
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            if (surface != null) surface.showInfoWindow(null, null);
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }

    private void redraw() {
        if (surface != null) surface.invalidate();
    }
}
