/*
 * Plain stand-in for the OneSignal 3.x push SDK (a push notification service), so the app's code
 * can run here. Written from this app's callers.
 */
package com.onesignal;

/**
 * The device's push subscription at one moment: its player id and whether it gets pushes.
 */
public class OSSubscriptionState {

    private final String userId;
    private final boolean subscribed;

    OSSubscriptionState(String userId, boolean subscribed) {
        this.userId = userId;
        this.subscribed = subscribed;
    }

    public String getUserId() {
        return userId;
    }

    public boolean getSubscribed() {
        return subscribed;
    }
}
