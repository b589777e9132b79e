/*
 * Plain stand-in for the OneSignal 3.x push SDK (a push notification service), so the app's code
 * can run here. Written from this app's callers.
 */
package com.onesignal;

/**
 * Told when the push subscription changes.
 */
public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
