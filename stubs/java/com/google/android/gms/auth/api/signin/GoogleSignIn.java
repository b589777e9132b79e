/*
 * Plain stand-in for Google Sign-In of Google Play services (a sign-in service run by the Play
 * services program on the device, which Robolectric lacks), so the app's code can run here.
 * Written from this app's callers.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Entry point of the sign-in stand-in. The signed-in account is kept in the app's own preferences
 * file "gms_signin", as Play services keeps it per app.
 */
public final class GoogleSignIn {

    private static final String PREFS = "gms_signin";
    private static final String KEY_EMAIL = "email";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** The account of the last sign-in that came back signed in, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString(KEY_EMAIL, null);
        if (email == null) return null;
        return new GoogleSignInAccount(email);
    }

    /**
     * The account a sign-in with these options uses: the one the options name, else the first
     * Google account on the device, else none.
     */
    static String chooseAccount(Context context, String accountName) {
        if (accountName != null && !accountName.isEmpty()) return accountName;
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0) return accounts[0].name;
        } catch (SecurityException ignored) {
            // the app may not see the device's accounts
        }
        return null;
    }

    static void storeSignedIn(Context context, String email) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_EMAIL, email).commit();
    }
}
