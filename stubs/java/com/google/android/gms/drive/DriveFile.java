/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

/**
 * A file in Drive, and the modes it can be opened in.
 */
public class DriveFile extends DriveResource {

    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    DriveFile(DriveId driveId) {
        super(driveId);
    }
}
