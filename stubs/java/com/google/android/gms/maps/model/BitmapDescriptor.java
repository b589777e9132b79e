/*
 * Plain stand-in for the Google Maps SDK (a renderer backed by Google Play services, which
 * Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The image a marker is drawn with.
 */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The stand-in map draws this bitmap; null means its default pin. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
