/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

/**
 * A folder in Drive (here only the app folder).
 */
public class DriveFolder extends DriveResource {

    DriveFolder(DriveId driveId) {
        super(driveId);
    }
}
