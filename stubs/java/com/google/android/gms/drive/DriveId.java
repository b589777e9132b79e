/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

/**
 * The id of a file or folder in Drive.
 */
public final class DriveId {

    final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).resourceId.equals(resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }
}
