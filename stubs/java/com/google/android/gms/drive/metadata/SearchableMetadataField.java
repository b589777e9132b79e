/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive.metadata;

/**
 * A metadata field that queries can filter on; name is the key the stand-in stores it under.
 */
public final class SearchableMetadataField<T> {

    private final String name;

    public SearchableMetadataField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
