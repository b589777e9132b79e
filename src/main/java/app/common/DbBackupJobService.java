/*
 * Backs up the chat database to Drive as a scheduled job. onStartJob checks that backup is
 * switched on, that an account is signed in and that the database file exists. It then starts a
 * BackupTask on the thread pool and keeps it in backupTask. The task finds the app folder, looks
 * for a file with the same title and writes the database bytes through Drive contents. Its result
 * decides whether the job is rescheduled. onStopJob cancels the task, and both paths clear
 * backupTask.
 */
package app.common;

import android.os.AsyncTask;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The job AppUtils.scheduleDbBackup schedules: copies the signed-in account's chat database
 * ("wanasah_db_" + email hash) into the Drive app folder of the Google account signed in for the
 * backup, as "backup_wanasah_db_<hash>" with the SQLite MIME type, the file LoginActivity
 * restores. An existing copy is overwritten.
 */
public class DbBackupJobService extends JobService {

    /**
     * Bounds each blocking Drive call. A call that runs longer throws inside doInBackground, which
     * counts as a failed copy and so asks for a reschedule.
     */
    private static final long DRIVE_TIMEOUT_SECONDS = 60;

    /**
     * Set only while a copy is running, so onStopJob has a task to cancel.
     */
    BackupTask backupTask;

    @Override
    public boolean onStartJob(JobParameters job) {
        AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());
        // Backup switched off, or no account signed in to the app: nothing to copy.
        if (!prefs.isChatBackup() || prefs.getEmail().isEmpty()) {
            return false;
        }
        // Drive needs this Google account. Returning false ends the job with no reschedule.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            return false;
        }
        String databaseName = AppUtils.chatDatabaseName(this);
        File databaseFile = getDatabasePath(databaseName);
        // No database has been created yet, so there is nothing to back up.
        if (!databaseFile.exists()) {
            return false;
        }
        backupTask = new BackupTask(job, Drive.getDriveResourceClient(this, account), databaseFile,
                AppUtils.BACKUP_TITLE_PREFIX + databaseName);
        backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The copy goes on in the background; jobFinished reports its end.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        if (backupTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so jobFinished is never called for this
            // run; returning true asks the dispatcher to run the job again.
            backupTask.cancel(true);
            backupTask = null;
        }
        // Stopped before the copy was done: run it again.
        return true;
    }

    /**
     * Writes the database file into the app folder on a worker thread, waiting on each Drive call.
     */
    class BackupTask extends AsyncTask<Void, Void, Boolean> {
        final JobParameters job;
        final DriveResourceClient driveClient;
        final File databaseFile;
        final String title;

        BackupTask(JobParameters job, DriveResourceClient driveClient, File databaseFile, String title) {
            this.job = job;
            this.driveClient = driveClient;
            this.databaseFile = databaseFile;
            this.title = title;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Tasks.await blocks the calling thread, which is why this runs in doInBackground
                // and not on the main thread.
                DriveFolder appFolder = Tasks.await(driveClient.getAppFolder(), DRIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);

                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.MIME_TYPE, AppUtils.BACKUP_MIME_TYPE))
                        .build();
                // The query filters only by MIME type; the title is compared in the loop below,
                // and the first child with a matching title is the one overwritten.
                MetadataBuffer children = Tasks.await(driveClient.queryChildren(appFolder, query), DRIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                DriveFile existing = null;
                try {
                    for (Metadata metadata : children) {
                        if (title.equals(metadata.getTitle())) {
                            existing = metadata.getDriveId().asDriveFile();
                            break;
                        }
                    }
                } finally {
                    // The buffer is released even when the loop throws. The DriveFile is taken out
                    // before the release, so it stays usable afterwards.
                    children.release();
                }

                // Cancellation is checked only here; once writing starts, the copy is not checked
                // for cancellation again.
                if (isCancelled()) {
                    return false;
                }

                if (existing != null) {
                    // Write-only mode replaces the file's whole contents with the new bytes.
                    DriveContents contents = Tasks.await(driveClient.openFile(existing, DriveFile.MODE_WRITE_ONLY), DRIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    copyDatabase(contents.getOutputStream());
                    // Null metadata leaves the existing title and MIME type as they are.
                    Tasks.await(driveClient.commitContents(contents, null), DRIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                } else {
                    DriveContents contents = Tasks.await(driveClient.createContents(), DRIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    copyDatabase(contents.getOutputStream());
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(title)
                            .setMimeType(AppUtils.BACKUP_MIME_TYPE)
                            .build();
                    Tasks.await(driveClient.createFile(appFolder, changeSet, contents), DRIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                }
                return true;
            } catch (Exception e) {
                GlobalFunctions.printException(e);
                return false;
            }
        }

        private void copyDatabase(OutputStream outputStream) throws Exception {
            InputStream inputStream = new FileInputStream(databaseFile);
            try {
                // The file is copied in chunks of 4096 bytes; a 10000-byte database goes out as
                // 4096, 4096 and 1808 bytes.
                byte[] buffer = new byte[4096];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.flush();
            } finally {
                inputStream.close();
                // The Drive output stream is closed here too, so callers commit or create the file
                // only after this returns.
                outputStream.close();
            }
        }

        @Override
        protected void onPostExecute(Boolean copied) {
            // Cleared before jobFinished so that a later onStopJob finds no task to cancel.
            backupTask = null;
            // A failed copy is retried by the dispatcher's retry strategy.
            jobFinished(job, !copied);
        }
    }
}
