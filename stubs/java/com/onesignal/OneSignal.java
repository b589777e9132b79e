/*
 * Plain stand-in for the OneSignal 3.x push SDK (a push notification service), so the app's code
 * can run here. Written from this app's callers.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The push stand-in keeps the subscription state. init() registers the device: it gets a player
 * id, kept (with the user's setting) in the app's preferences file "onesignal_standin" as the SDK
 * keeps it. The device is subscribed while the user's setting (setSubscription, on at first) is on.
 * Each change reaches the observers on the main thread. The stand-in shows no notifications.
 */
public class OneSignal {

    private static final String PREFS = "onesignal_standin";
    private static final String KEY_PLAYER_ID = "player_id";
    private static final String KEY_SUBSCRIBED = "subscription";

    private static final List<OSSubscriptionObserver> observers = new ArrayList<>();
    private static Context appContext;
    private static String playerId;
    private static boolean subscribed = true;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Settings of init (the app sets none). */
    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        /** Registers the device with the push service. */
        public void init() {
            final OSSubscriptionStateChanges changes;
            synchronized (OneSignal.class) {
                appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                OSSubscriptionState from = new OSSubscriptionState(playerId, playerId != null && subscribed);
                playerId = prefs.getString(KEY_PLAYER_ID, null);
                if (playerId == null) playerId = UUID.randomUUID().toString();
                subscribed = prefs.getBoolean(KEY_SUBSCRIBED, true);
                save();
                changes = new OSSubscriptionStateChanges(from, new OSSubscriptionState(playerId, subscribed));
            }
            notifyObservers(changes);
        }
    }

    /** The user's push setting: turns pushes on or off for this device; observers hear of a change. */
    public static void setSubscription(boolean enable) {
        final OSSubscriptionStateChanges changes;
        synchronized (OneSignal.class) {
            if (enable == subscribed) return;
            OSSubscriptionState from = new OSSubscriptionState(playerId, playerId != null && subscribed);
            subscribed = enable;
            save();
            changes = new OSSubscriptionStateChanges(from, new OSSubscriptionState(playerId, playerId != null && subscribed));
        }
        notifyObservers(changes);
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        synchronized (OneSignal.class) {
            if (observer != null && !observers.contains(observer)) observers.add(observer);
        }
    }

    public static void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        synchronized (OneSignal.class) {
            observers.remove(observer);
        }
    }

    /** Clears the notifications the push service showed: the stand-in shows none. */
    public static void clearOneSignalNotifications() {
    }

    private static void save() {
        if (appContext == null) return;
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PLAYER_ID, playerId).putBoolean(KEY_SUBSCRIBED, subscribed).apply();
    }

    private static void notifyObservers(final OSSubscriptionStateChanges changes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<OSSubscriptionObserver> current;
                synchronized (OneSignal.class) {
                    current = new ArrayList<>(observers);
                }
                for (OSSubscriptionObserver observer : current) {
                    synchronized (OneSignal.class) {
                        if (!observers.contains(observer)) continue;
                    }
                    observer.onOSSubscriptionChanged(changes);
                }
            }
        });
    }
}
