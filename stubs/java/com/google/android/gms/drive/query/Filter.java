/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * A condition on a file's metadata.
 */
public interface Filter {
    boolean matches(Metadata metadata);
}
