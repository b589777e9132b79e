/*
 * Plain stand-in for Google Sign-In of Google Play services (a sign-in service run by the Play
 * services program on the device, which Robolectric lacks), so the app's code can run here.
 * Written from this app's callers.
 */
package com.google.android.gms.auth.api.signin;

/**
 * A signed-in Google account.
 */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
