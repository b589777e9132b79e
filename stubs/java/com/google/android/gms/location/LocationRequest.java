/*
 * Plain stand-in for Google Play services' location API (the Play services program on the device,
 * which Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.location;

/**
 * How often and how precisely the caller wants location updates.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = 102;
    private float smallestDisplacement = 0f;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
