/*
 * Plain stand-in for the Google Drive API of Google Play services (a storage service reached
 * through the Play services program on the device, which Robolectric lacks), so the app's code
 * can run here. The app folder is a local directory with real files. Written from this app's callers.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * File calls on one account's app folder. Each file is kept as &lt;id&gt;.bin (its contents) and
 * &lt;id&gt;.json (its metadata: title, mimeType, parent, modified) in the folder's directory.
 * The calls do their work at once and return finished tasks.
 */
public class DriveResourceClient {

    static final String APP_FOLDER_ID = "appfolder";

    private final File dir;

    DriveResourceClient(File dir) {
        this.dir = dir;
    }

    public Task<DriveFolder> getAppFolder() {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return Tasks.forException(new IOException("Cannot reach the app folder " + dir));
        }
        return Tasks.forResult(new DriveFolder(new DriveId(APP_FOLDER_ID)));
    }

    /** The files directly in folder that match the query, by title. */
    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        try {
            List<Metadata> found = new ArrayList<>();
            for (Metadata metadata : allFiles()) {
                if (folder.getDriveId().resourceId.equals(metadata.get("parent")) && query.matches(metadata)) {
                    found.add(metadata);
                }
            }
            return Tasks.forResult(new MetadataBuffer(found));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        String id = file.getDriveId().resourceId;
        File data = dataFile(id);
        if (!data.isFile()) {
            return Tasks.forException(new FileNotFoundException("No file " + id + " in the app folder"));
        }
        if (mode == DriveFile.MODE_READ_ONLY) {
            return Tasks.forResult(new DriveContents(file.getDriveId(), mode, data, null));
        }
        if (mode == DriveFile.MODE_WRITE_ONLY) {
            return Tasks.forResult(new DriveContents(file.getDriveId(), mode, null, scratchFile()));
        }
        // Only read-only and write-only are accepted here; the read-write mode that the Drive API
        // also defines makes this stub return a failed task with IllegalArgumentException instead
        // of opening the file.
        return Tasks.forException(new IllegalArgumentException("Unknown mode " + mode));
    }

    /** New contents for a file that createFile will make. */
    public Task<DriveContents> createContents() {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return Tasks.forException(new IOException("Cannot reach the app folder " + dir));
        }
        return Tasks.forResult(new DriveContents(null, DriveFile.MODE_WRITE_ONLY, null, scratchFile()));
    }

    /** Makes a file in folder with the given metadata and contents (empty when contents is null). */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changes, DriveContents contents) {
        try {
            if (contents != null && (contents.closed || contents.driveId != null)) {
                throw new IllegalStateException("These contents cannot make a new file");
            }
            DriveId id = new DriveId(UUID.randomUUID().toString());
            if (contents != null) {
                contents.close(true);
                moveInto(contents.scratch, dataFile(id.resourceId));
            } else {
                new FileOutputStream(dataFile(id.resourceId)).close();
            }
            Map<String, Object> fields = new HashMap<>(changes.changes);
            fields.put("parent", parent.getDriveId().resourceId);
            writeMetadata(id.resourceId, fields);
            return Tasks.forResult(new DriveFile(id));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Makes what was written to contents the file's contents and applies the metadata changes. */
    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changes) {
        try {
            if (contents.closed || contents.driveId == null || contents.mode == DriveFile.MODE_READ_ONLY) {
                throw new IllegalStateException("These contents cannot be committed");
            }
            String id = contents.driveId.resourceId;
            contents.close(true);
            moveInto(contents.scratch, dataFile(id));
            Map<String, Object> fields = readMetadata(id);
            if (changes != null) fields.putAll(changes.changes);
            writeMetadata(id, fields);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Closes contents without changing the file. */
    public Task<Void> discardContents(DriveContents contents) {
        contents.close(false);
        return Tasks.forResult(null);
    }

    // ---- the directory ----

    private File dataFile(String id) {
        return new File(dir, id + ".bin");
    }

    private File metadataFile(String id) {
        return new File(dir, id + ".json");
    }

    private File scratchFile() {
        dir.mkdirs();
        return new File(dir, "." + UUID.randomUUID() + ".tmp");
    }

    private List<Metadata> allFiles() throws Exception {
        List<Metadata> all = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return all;
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".json") && dataFile(name.substring(0, name.length() - 5)).isFile()) {
                String id = name.substring(0, name.length() - 5);
                all.add(new Metadata(new DriveId(id), readMetadata(id)));
            }
        }
        Collections.sort(all, new Comparator<Metadata>() {
            @Override
            public int compare(Metadata a, Metadata b) {
                String ta = a.getTitle() == null ? "" : a.getTitle();
                String tb = b.getTitle() == null ? "" : b.getTitle();
                int c = ta.compareTo(tb);
                return c != 0 ? c : a.getDriveId().resourceId.compareTo(b.getDriveId().resourceId);
            }
        });
        return all;
    }

    private Map<String, Object> readMetadata(String id) throws Exception {
        Map<String, Object> fields = new HashMap<>();
        File file = metadataFile(id);
        if (!file.isFile()) return fields;
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0, n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) off += n;
        }
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, json.isNull(key) ? null : json.get(key));
        }
        return fields;
    }

    private void writeMetadata(String id, Map<String, Object> fields) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            json.put(field.getKey(), field.getValue() == null ? JSONObject.NULL : field.getValue());
        }
        json.put("modified", System.currentTimeMillis());
        try (OutputStream out = new FileOutputStream(metadataFile(id))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void moveInto(File from, File to) throws IOException {
        if (!from.exists()) {
            new FileOutputStream(to).close();
            return;
        }
        if (!from.renameTo(to)) {
            throw new IOException("Cannot store " + to);
        }
    }
}
