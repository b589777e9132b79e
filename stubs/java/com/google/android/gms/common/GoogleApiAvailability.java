/*
 * Plain stand-in for Google Play services' availability check (the Play services program on the
 * device, which Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Reports Play services as available: the stand-ins in this build are the Play services the app
 * talks to, and they are always present.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
