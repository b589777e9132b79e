/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;

/**
 * Account-level Drive calls.
 */
public class DriveClient {

    private final File dir;

    DriveClient(File dir) {
        this.dir = dir;
    }

    /** The local folder is always in step with itself: succeeds once the folder can be reached. */
    public Task<Void> requestSync() {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return Tasks.forException(new IOException("Cannot reach the app folder " + dir));
        }
        return Tasks.forResult(null);
    }
}
