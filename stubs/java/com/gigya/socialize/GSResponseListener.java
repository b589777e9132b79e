/*
 * Plain stand-in for the legacy Gigya SDK (a remote sign-in and accounts service), so the app's
 * code can run here. It answers from what it is sent. Written from this app's callers.
 */
package com.gigya.socialize;

/**
 * Receives the answer to a request, with the method name and the context object the request
 * was sent with.
 */
public interface GSResponseListener {
    void onGSResponse(String method, GSResponse response, Object context);
}
