// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * The job a {@link JobService} is asked to run.
 */
public interface JobParameters {

    /**
     * The job's unique tag.
     */
    String getTag();

    /**
     * Class name of the {@link JobService} that runs the job.
     */
    String getService();
}
