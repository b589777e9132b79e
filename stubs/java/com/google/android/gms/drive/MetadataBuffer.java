/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The metadata a query found.
 */
public final class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public void release() {
        items.clear();
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }
}
