/*
 * Plain stand-in for the legacy Gigya SDK (a remote sign-in and accounts service), so the app's
 * code can run here. It answers from what it is sent. Written from this app's callers.
 */
package com.gigya.socialize.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.StandInAccounts;

/**
 * The SDK's entry point. Requests are answered by the stand-in's account service; every answer
 * reaches the listener on the main thread, as the SDK delivers it.
 */
public class GSAPI {

    public enum LoginBehavior {
        WEBVIEW_DIALOG
    }

    private static GSAPI instance;
    private LoginBehavior loginBehavior = LoginBehavior.WEBVIEW_DIALOG;
    private String apiKey;

    private GSAPI() {
    }

    public static synchronized GSAPI getInstance() {
        if (instance == null) instance = new GSAPI();
        return instance;
    }

    /** Binds the SDK to the site's key (the stand-in service accepts any key). */
    public void initialize(Context context, String apiKey) {
        this.apiKey = apiKey;
    }

    public void setLoginBehavior(LoginBehavior behavior) {
        loginBehavior = behavior;
    }

    /** The session token of the signed-in account, or null when none is signed in. */
    public String getSession() {
        return StandInAccounts.sessionToken();
    }

    /** Social login through params' "provider" (else the context's name); answers as method "login". */
    public void login(Activity activity, GSObject params, GSResponseListener listener, Object context) {
        String provider = params != null ? params.getString("provider", null) : null;
        if (provider == null && context != null) provider = context.toString();
        GSResponse response = provider == null || provider.isEmpty()
                ? new GSResponse(400002, "Missing required parameter: provider", null)
                : StandInAccounts.socialLogin(provider);
        deliver("login", response, listener, context);
    }

    public void sendRequest(String method, GSObject params, boolean useHttps, GSResponseListener listener, Object context) {
        deliver(method, StandInAccounts.answer(method, params), listener, context);
    }

    public void sendRequest(String method, GSObject params, boolean useHttps, GSResponseListener listener,
                            Object context, int timeoutMs) {
        sendRequest(method, params, useHttps, listener, context);
    }

    private void deliver(final String method, final GSResponse response, final GSResponseListener listener,
                         final Object context) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGSResponse(method, response, context);
            }
        });
    }
}
