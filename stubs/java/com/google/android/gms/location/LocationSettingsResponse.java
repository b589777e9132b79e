/*
 * Plain stand-in for Google Play services' location API (the Play services program on the device,
 * which Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.location;

/**
 * The answer of a successful settings check: the device can give the locations asked for.
 */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
