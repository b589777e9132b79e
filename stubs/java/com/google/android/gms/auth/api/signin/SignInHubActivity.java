/*
 * Plain stand-in for Google Sign-In of Google Play services (a sign-in service run by the Play
 * services program on the device, which Robolectric lacks), so the app's code can run here.
 * Written from this app's callers.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The stand-in's sign-in screen: signs in with the account it was given and returns RESULT_OK at
 * once; with no account it returns RESULT_CANCELED, as when the user picks none. Declared in the
 * app's manifest.
 */
public class SignInHubActivity extends Activity {

    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.EXTRA_ACCOUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        if (account != null && !account.isEmpty()) {
            GoogleSignIn.storeSignedIn(this, account);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
