package com.obnozo.wanasa.application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import app.common.AppPreferences;
import app.common.ImageLoaderHelper;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.gigya.socialize.android.GSAPI;
import com.onesignal.OneSignal;

import java.net.URLEncoder;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The application: sets up the image loader, push (OneSignal) and sign-in (Gigya) the screens
 * use, forwards location provider changes as "gps_status_broadcast", and owns the one chat socket
 * the screens share.
 */
public class WanasahApp extends Application {

    private static final String TAG = "WanasahApp";

    /**
     * The socket.io chat server.
     */
    private static final String CHAT_SERVER_URL = "https://api.chat-backend.example";

    /**
     * Gigya site key.
     */
    private static final String GIGYA_API_KEY = "wanasah-android";

    private Socket socket;
    /**
     * The decrypted socket token the current socket was built with.
     */
    private String socketToken;
    private String currentScreen;
    private BroadcastReceiver locationProvidersReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        ImageLoaderHelper.getImageLoader(this);

        try {
            OneSignal.startInit(this).init();
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        try {
            GSAPI.getInstance().initialize(this, GIGYA_API_KEY);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        registerLocationProvidersReceiver();
    }

    /**
     * Location providers turned on or off (e.g. GPS in the quick settings): tells the screens,
     * which check the GPS state themselves (MainActivity restarts its location updates).
     */
    private void registerLocationProvidersReceiver() {
        locationProvidersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                    sendBroadcast(new Intent("gps_status_broadcast").setPackage(getPackageName()));
                }
            }
        };
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A system broadcast still reaches a receiver that is not exported.
            registerReceiver(locationProvidersReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(locationProvidersReceiver, filter);
        }
    }

    /**
     * The chat socket, authenticated with the stored socket token (sent decrypted as the "token"
     * query parameter), or null when no session is stored. It is built on first use and built
     * again when the token has changed since, e.g. after a token refresh; the old one is then
     * disconnected. The caller connects it.
     */
    public synchronized Socket getSocket() {
        String token = "";
        try {
            String stored = AppPreferences.getInstance(getApplicationContext()).getSocketToken();
            if (stored != null && !stored.isEmpty()) {
                token = GlobalFunctions.decryptData(stored);
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        if (token == null || token.isEmpty()) {
            disconnectSocket();
            return null;
        }
        if (socket == null || !token.equals(socketToken)) {
            disconnectSocket();
            try {
                IO.Options options = new IO.Options();
                // A new manager per token, so a cached connection with the old token is not reused.
                options.forceNew = true;
                options.reconnection = true;
                options.query = "token=" + URLEncoder.encode(token, "UTF-8");
                socket = IO.socket(CHAT_SERVER_URL, options);
                socketToken = token;
            } catch (Exception e) {
                GlobalFunctions.printException(e);
                socket = null;
                socketToken = null;
            }
        }
        return socket;
    }

    /**
     * Disconnects the chat socket and drops it with its listeners; the next getSocket builds a
     * new one.
     */
    public synchronized void disconnectSocket() {
        if (socket != null) {
            try {
                socket.disconnect();
                socket.off();
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
            socket = null;
            socketToken = null;
        }
    }

    /**
     * Records the screen the user is on (names such as "Android - Home") in the log.
     */
    public void trackScreen(Activity activity, String screenName) {
        if (screenName == null || screenName.isEmpty() || screenName.equals(currentScreen)) {
            return;
        }
        currentScreen = screenName;
        Log.i(TAG, "screen_view " + screenName + (activity != null ? " (" + activity.getClass().getSimpleName() + ")" : ""));
    }
}
