/*
 * Checks that the app's launcher intent points at the login screen, and that the screen started
 * from that intent shows its email, password and sign-in fields.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.obnozo.wanasa.AppTestBase;
import com.obnozo.wanasa.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginStartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginForm() {
        // The intent comes from the package manager's launcher lookup, so the assertion below
        // holds only while the login screen is the declared launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = start(LoginActivity.class, launch);
        waitUntil("login form", () -> activity.findViewById(R.id.llLogin).getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.etEmail).isShown());
        assertTrue(activity.findViewById(R.id.etPassword).isShown());
        assertTrue(activity.findViewById(R.id.btnSignin).isShown());
    }
}
