/*
 * Plain stand-in for Google Sign-In of Google Play services (a sign-in service run by the Play
 * services program on the device, which Robolectric lacks), so the app's code can run here.
 * Written from this app's callers.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a sign-in asks for: scopes, and the account to sign in with.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), null);

    final List<Scope> scopes;
    final String accountName;

    private GoogleSignInOptions(List<Scope> scopes, String accountName) {
        this.scopes = scopes;
        this.accountName = accountName;
    }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            accountName = options.accountName;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        /** The account the sign-in uses (the stand-in signs in with this one). */
        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes), accountName);
        }
    }
}
