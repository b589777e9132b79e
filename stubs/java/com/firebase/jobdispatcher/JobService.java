// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's job services. {@link JobSchedulerBridgeService} binds to the service (declared
 * in the manifest) when the job is due and calls {@link #onStartJob}; a job that goes on in the
 * background reports its end with {@link #jobFinished}.
 */
public abstract class JobService extends Service {

    /**
     * Told when a running job has finished.
     */
    interface JobCallback {
        void jobFinished(boolean needsReschedule);
    }

    private final Map<JobParameters, JobCallback> runningJobs = new HashMap<>();
    private final IBinder binder = new LocalBinder();

    /**
     * Starts the job.
     *
     * @return true when work goes on in the background (then {@link #jobFinished} must follow),
     * false when the job is already done
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * The job must stop before it finished (its constraints no longer hold).
     *
     * @return true to have it run again
     */
    public abstract boolean onStopJob(JobParameters job);

    /**
     * Reports the end of a job whose {@link #onStartJob} returned true.
     *
     * @param needsReschedule true to have it retried with its retry strategy
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        JobCallback callback;
        synchronized (runningJobs) {
            callback = runningJobs.remove(job);
        }
        if (callback != null) {
            callback.jobFinished(needsReschedule);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs the job for the bridge; false when it is already done.
     */
    boolean start(JobParameters job, JobCallback callback) {
        synchronized (runningJobs) {
            runningJobs.put(job, callback);
        }
        boolean goesOn = onStartJob(job);
        if (!goesOn) {
            synchronized (runningJobs) {
                runningJobs.remove(job);
            }
        }
        return goesOn;
    }

    /**
     * Stops the job if it is still running; true to have it run again.
     */
    boolean stop(JobParameters job) {
        boolean running;
        synchronized (runningJobs) {
            running = runningJobs.remove(job) != null;
        }
        return running && onStopJob(job);
    }

    /**
     * Hands the bridge, in the same process, this service.
     */
    final class LocalBinder extends Binder {
        JobService getService() {
            return JobService.this;
        }
    }
}
