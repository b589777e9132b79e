/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * Makes query filters.
 */
public final class Filters {

    private Filters() {
    }

    /** Files whose field equals value exactly. */
    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                Object actual = metadata.get(field.getName());
                return value == null ? actual == null : value.equals(actual);
            }
        };
    }
}
