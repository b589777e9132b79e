// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Schedules the jobs on Android's JobScheduler, each to run through
 * {@link JobSchedulerBridgeService}, with a job id taken from its tag.
 */
public final class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public int schedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
        }
        int jobId = jobIdFor(job.getTag());
        // Without replaceCurrent a job still pending under the same tag is kept as it is.
        if (!job.shouldReplaceCurrent() && scheduler.getPendingJob(jobId) != null) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
        }

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, JobSchedulerBridgeService.class));
        PersistableBundle extras = new PersistableBundle();
        extras.putString(JobSchedulerBridgeService.EXTRA_TAG, job.getTag());
        extras.putString(JobSchedulerBridgeService.EXTRA_SERVICE, job.getService());
        builder.setExtras(extras);

        if (job.getTrigger() instanceof JobTrigger.ExecutionWindowTrigger) {
            JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) job.getTrigger();
            long startMs = window.getWindowStart() * 1000L;
            long endMs = window.getWindowEnd() * 1000L;
            if (job.isRecurring()) {
                // Every windowEnd, at most (windowEnd - windowStart) early; JobScheduler's minimums
                // apply.
                long period = Math.max(endMs, JobInfo.getMinPeriodMillis());
                long flex = Math.min(period, Math.max(endMs - startMs, JobInfo.getMinFlexMillis()));
                builder.setPeriodic(period, flex);
            } else {
                builder.setMinimumLatency(startMs);
                builder.setOverrideDeadline(endMs);
            }
        }
        builder.setPersisted(job.getLifetime() == Lifetime.FOREVER);
        for (int constraint : job.getConstraints()) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
        }
        RetryStrategy retry = job.getRetryStrategy();
        builder.setBackoffCriteria(retry.getInitialBackoff() * 1000L,
                retry.getPolicy() == RetryStrategy.RETRY_POLICY_LINEAR
                        ? JobInfo.BACKOFF_POLICY_LINEAR : JobInfo.BACKOFF_POLICY_EXPONENTIAL);

        return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS
                ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS
                : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
    }

    /**
     * Cancels the app's jobs that run through the bridge, and no other JobScheduler job.
     */
    @Override
    public int cancelAll() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return FirebaseJobDispatcher.CANCEL_RESULT_UNKNOWN_ERROR;
        }
        String bridge = JobSchedulerBridgeService.class.getName();
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (info.getService() != null && bridge.equals(info.getService().getClassName())) {
                scheduler.cancel(info.getId());
            }
        }
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    static int jobIdFor(String tag) {
        return tag.hashCode();
    }
}
