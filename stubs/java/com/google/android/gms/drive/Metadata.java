/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

import java.util.Collections;
import java.util.Map;

/**
 * The metadata of a file in the app folder.
 */
public final class Metadata {

    private final DriveId driveId;
    private final Map<String, Object> fields;

    Metadata(DriveId driveId, Map<String, Object> fields) {
        this.driveId = driveId;
        this.fields = Collections.unmodifiableMap(fields);
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return (String) fields.get("title");
    }

    public String getMimeType() {
        return (String) fields.get("mimeType");
    }

    /** The part of the title after its last dot, or null when the title has none. */
    public String getFileExtension() {
        String title = getTitle();
        int dot = title == null ? -1 : title.lastIndexOf('.');
        return dot >= 0 && dot < title.length() - 1 ? title.substring(dot + 1) : null;
    }

    /** A field by its stored name (what query filters compare). */
    public Object get(String name) {
        return fields.get(name);
    }
}
