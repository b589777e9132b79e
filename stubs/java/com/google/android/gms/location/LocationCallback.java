/*
 * Plain stand-in for Google Play services' location API (the Play services program on the device,
 * which Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.location;

/**
 * Receives the location batches of a location request.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
