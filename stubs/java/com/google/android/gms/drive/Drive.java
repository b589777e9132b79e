/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Entry point of the Drive stand-in. Each account's app folder is the directory
 * drive-appfolder/&lt;account&gt; under the app's files directory, or under the directory named
 * by the system property "gms.drive.dir" when it is set (so that a run can keep the "remote" folder
 * apart from the device's data).
 */
public final class Drive {

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(appFolderDir(context, account));
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(appFolderDir(context, account));
    }

    private static File appFolderDir(Context context, GoogleSignInAccount account) {
        String root = System.getProperty("gms.drive.dir");
        File base = root != null && !root.isEmpty() ? new File(root) : new File(context.getFilesDir(), "drive-appfolder");
        String name = account.getEmail().toLowerCase().replaceAll("[^a-z0-9@._-]", "_");
        return new File(base, name);
    }
}
