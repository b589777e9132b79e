/*
 * Plain stand-in for Google Play services' location API (the Play services program on the device,
 * which Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A batch of locations, oldest first.
 */
public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public List<Location> getLocations() {
        return locations;
    }
}
