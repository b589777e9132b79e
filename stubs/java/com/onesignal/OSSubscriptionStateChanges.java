/*
 * Plain stand-in for the OneSignal 3.x push SDK (a push notification service), so the app's code
 * can run here. Written from this app's callers.
 */
package com.onesignal;

/**
 * A change of the push subscription: the state before and after.
 */
public class OSSubscriptionStateChanges {

    private final OSSubscriptionState from;
    private final OSSubscriptionState to;

    OSSubscriptionStateChanges(OSSubscriptionState from, OSSubscriptionState to) {
        this.from = from;
        this.to = to;
    }

    public OSSubscriptionState getTo() {
        return to;
    }
}
