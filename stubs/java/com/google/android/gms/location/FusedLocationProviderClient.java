/*
 * Plain stand-in for Google Play services' location API (the Play services program on the device,
 * which Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fused client of the stand-in reports what the platform {@link LocationManager} reports: a
 * request first hands on the newest last known fix of the GPS and network providers, then every
 * update those providers deliver, on the looper the caller names.
 */
public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final Map<LocationCallback, Registration> registrations = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (request == null || callback == null) {
            return Tasks.forException(new IllegalArgumentException("request and callback are required"));
        }
        removeLocationUpdates(callback);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return Tasks.forException(new IllegalStateException("no location service"));
        }
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        final Registration registration = new Registration(manager, callback, new Handler(looper));
        try {
            List<String> available = manager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (available.contains(provider)) {
                    // Updates are asked for at the request's fastest interval and smallest
                    // displacement only, so its interval and priority are ignored here, whereas
                    // Play services paces delivery by the request's interval and picks sources by
                    // its priority.
                    manager.requestLocationUpdates(provider, request.getFastestInterval(),
                            request.getSmallestDisplacement(), registration, looper);
                }
            }
        } catch (SecurityException e) {
            manager.removeUpdates(registration);
            return Tasks.forException(e);
        }
        registrations.put(callback, registration);

        final Location last = newestLastKnown(manager);
        if (last != null) {
            registration.handler.post(new Runnable() {
                @Override
                public void run() {
                    registration.deliver(last);
                }
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration registration = registrations.remove(callback);
        if (registration != null) {
            registration.stop();
        }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("MissingPermission")
    private static Location newestLastKnown(LocationManager manager) {
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // no permission or no such provider: that provider reports nothing
            }
        }
        return newest;
    }

    /**
     * One caller's request: listens to the platform providers and hands each fix to the callback.
     */
    private static final class Registration implements LocationListener {
        final LocationManager manager;
        final LocationCallback callback;
        final Handler handler;
        boolean active = true;

        Registration(LocationManager manager, LocationCallback callback, Handler handler) {
            this.manager = manager;
            this.callback = callback;
            this.handler = handler;
        }

        void deliver(Location location) {
            if (active) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        }

        void stop() {
            active = false;
            handler.removeCallbacksAndMessages(null);
            manager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        /**
         * Provider status, enabled and disabled changes are dropped, so the callback's
         * onLocationAvailability is never called by this stub, unlike Play services, which reports
         * availability changes through it.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
