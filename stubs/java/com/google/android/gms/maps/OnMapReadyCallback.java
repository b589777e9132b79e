/*
 * Plain stand-in for the Google Maps SDK (a renderer backed by Google Play services, which
 * Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.maps;

/**
 * Told when a map fragment's map can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
