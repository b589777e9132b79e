// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * What schedules the jobs for {@link FirebaseJobDispatcher}.
 */
public interface Driver {

    /**
     * @return {@link FirebaseJobDispatcher#SCHEDULE_RESULT_SUCCESS} or an error code
     */
    int schedule(Job job);

    /**
     * Cancels every job scheduled through this driver.
     *
     * @return {@link FirebaseJobDispatcher#CANCEL_RESULT_SUCCESS} or an error code
     */
    int cancelAll();
}
