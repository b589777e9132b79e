/*
 * Derives the app's cloud-to-device message permission name from its application id.
 */
package app.config;

public final class Permissions {

    public final static class C2dm {
        public static final String MESSAGE_PERMISSION = BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
    }
}
