/*
 * Plain stand-in for the Facebook SDK's CallbackManager (a sign-in service), so the app's code can
 * run here. The app only keeps a field of this type. Written from this app's callers.
 */
package com.facebook;

/**
 * Routes activity results to Facebook sign-in callbacks (the app declares the field only).
 */
public interface CallbackManager {
}
