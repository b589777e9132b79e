/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The contents of a file, open for reading or writing. Writing goes to a scratch file that
 * becomes the file's contents when it is committed (or the new file's contents on createFile).
 */
public final class DriveContents {

    final DriveId driveId;
    final int mode;
    final File source;
    final File scratch;
    private InputStream in;
    private OutputStream out;
    boolean closed;

    DriveContents(DriveId driveId, int mode, File source, File scratch) {
        this.driveId = driveId;
        this.mode = mode;
        this.source = source;
        this.scratch = scratch;
    }

    public InputStream getInputStream() {
        if (closed || mode != DriveFile.MODE_READ_ONLY) {
            throw new IllegalStateException("The contents are not open for reading");
        }
        if (in == null) {
            try {
                in = new FileInputStream(source);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return in;
    }

    public OutputStream getOutputStream() {
        if (closed || mode == DriveFile.MODE_READ_ONLY) {
            throw new IllegalStateException("The contents are not open for writing");
        }
        if (out == null) {
            try {
                out = new FileOutputStream(scratch);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** Closes the streams; keeps the scratch file when keepScratch is set. */
    void close(boolean keepScratch) {
        closed = true;
        try {
            if (in != null) in.close();
        } catch (Exception ignored) {
            // nothing more to read
        }
        try {
            if (out != null) out.close();
        } catch (Exception ignored) {
            // the commit reads what was flushed
        }
        if (!keepScratch && scratch != null) scratch.delete();
    }
}
