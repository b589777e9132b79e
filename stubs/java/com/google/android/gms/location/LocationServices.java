/*
 * Plain stand-in for Google Play services' location API (the Play services program on the device,
 * which Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point of the location stand-in: hands out the fused client and the settings client.
 */
public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
