/*
 * Plain stand-in for Google Sign-In of Google Play services (a sign-in service run by the Play
 * services program on the device, which Robolectric lacks), so the app's code can run here.
 * Written from this app's callers.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the stand-in's sign-in screen, which comes back at once.
 */
public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** An intent for startActivityForResult: RESULT_OK and signed in when an account is known. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(context, SignInHubActivity.class);
        String account = GoogleSignIn.chooseAccount(context, options.accountName);
        if (account != null) intent.putExtra(SignInHubActivity.EXTRA_ACCOUNT, account);
        return intent;
    }
}
