/*
 * Plain stand-in for the Google Maps SDK (a renderer backed by Google Play services, which
 * Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
