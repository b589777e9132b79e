/*
 * Plain stand-in for the Google Maps SDK (a renderer backed by Google Play services, which
 * Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A move of the camera: a new target and zoom level.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
