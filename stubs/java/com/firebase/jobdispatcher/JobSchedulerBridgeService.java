// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.SparseArray;

/**
 * The platform job service every job is scheduled on (declared in the app's manifest with the
 * BIND_JOB_SERVICE permission). When JobScheduler runs a job, it binds to the app's
 * {@link JobService} named in the job's extras, runs the job there and reports its end back.
 */
public class JobSchedulerBridgeService extends android.app.job.JobService {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_SERVICE = "com.firebase.jobdispatcher.SERVICE";

    private final SparseArray<Binding> bindings = new SparseArray<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean onStartJob(android.app.job.JobParameters params) {
        PersistableBundle extras = params.getExtras();
        String tag = extras.getString(EXTRA_TAG);
        String service = extras.getString(EXTRA_SERVICE);
        if (tag == null || service == null) {
            return false;
        }
        Binding binding = new Binding(params, new RunningJob(tag, service));
        boolean bound;
        try {
            bound = bindService(new Intent().setClassName(this, service), binding, BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            binding.unbind();
            return false;
        }
        bindings.put(params.getJobId(), binding);
        return true;
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters params) {
        Binding binding = bindings.get(params.getJobId());
        bindings.remove(params.getJobId());
        return binding != null && binding.stop();
    }

    /**
     * The job as the app's service sees it.
     */
    static final class RunningJob implements JobParameters {
        private final String tag;
        private final String service;

        RunningJob(String tag, String service) {
            this.tag = tag;
            this.service = service;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public String getService() {
            return service;
        }
    }

    /**
     * One run of a job: the connection to the app's service and the way back to JobScheduler.
     */
    final class Binding implements ServiceConnection, JobService.JobCallback {
        private final android.app.job.JobParameters params;
        private final RunningJob job;
        private JobService jobService;
        private boolean bound = true;
        private boolean done;

        Binding(android.app.job.JobParameters params, RunningJob job) {
            this.params = params;
            this.job = job;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (done) {
                return;
            }
            if (!(binder instanceof JobService.LocalBinder)) {
                finish(false);
                return;
            }
            jobService = ((JobService.LocalBinder) binder).getService();
            if (!jobService.start(job, this)) {
                finish(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service went away mid-run: run the job again later.
            finish(true);
        }

        @Override
        public void jobFinished(final boolean needsReschedule) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish(needsReschedule);
                }
            });
        }

        /**
         * JobScheduler stops the job; true to have it run again (as when it never started).
         */
        boolean stop() {
            if (done) {
                return false;
            }
            done = true;
            boolean reschedule = jobService == null || jobService.stop(job);
            unbind();
            return reschedule;
        }

        private void finish(boolean needsReschedule) {
            if (done) {
                return;
            }
            done = true;
            bindings.remove(params.getJobId());
            unbind();
            JobSchedulerBridgeService.this.jobFinished(params, needsReschedule);
        }

        void unbind() {
            if (bound) {
                bound = false;
                try {
                    unbindService(this);
                } catch (IllegalArgumentException ignored) {
                    // Never bound.
                }
            }
        }
    }
}
