/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata to set on a new or changed file.
 */
public final class MetadataChangeSet {

    final Map<String, Object> changes;

    MetadataChangeSet(Map<String, Object> changes) {
        this.changes = changes;
    }

    public static class Builder {
        private final Map<String, Object> changes = new HashMap<>();

        public Builder setTitle(String title) {
            changes.put("title", title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            changes.put("mimeType", mimeType);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(new HashMap<>(changes));
        }
    }
}
