/*
 * Base activity that keeps the application's socket in step with the screen: each resume
 * reconnects the socket if it exists but is down, and each stop disconnects it when
 * GlobalFunctions reports the app in the background or a lock screen.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.os.Bundle;

import com.obnozo.wanasa.application.WanasahApp;
import com.eurisko.corelib.utils.GlobalFunctions;

public abstract class ConnectedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // reconnect socket
        if(((WanasahApp)getApplication()).getSocket() != null && !((WanasahApp)getApplication()).getSocket().connected()){
            ((WanasahApp)getApplication()).getSocket().connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // disconnect socket if application is in background
        if((GlobalFunctions.isAppIsInBackground(this) || GlobalFunctions.isLockScreen(this)) && ((WanasahApp)getApplication()).getSocket() != null){
            ((WanasahApp)getApplication()).getSocket().disconnect();
            // Sent only together with the disconnect, so receivers hear of it each time
            // backgrounding drops the socket.
            sendBroadcast(new Intent("app_in_background_broadcast"));
        }
    }

}
