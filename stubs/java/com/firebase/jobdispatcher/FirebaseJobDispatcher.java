// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * Builds jobs and schedules or cancels them through its {@link Driver}.
 */
public final class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;
    public static final int CANCEL_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_UNKNOWN_ERROR = 1;

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        if (driver == null) {
            throw new IllegalArgumentException("driver must not be null");
        }
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * @return {@link #SCHEDULE_RESULT_SUCCESS} or an error code
     */
    public int schedule(Job job) {
        return driver.schedule(job);
    }

    /**
     * Cancels every job this app scheduled through the driver.
     */
    public int cancelAll() {
        return driver.cancelAll();
    }
}
