// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * Makes job triggers.
 */
public final class Trigger {

    private Trigger() {
    }

    /**
     * A trigger for a window between windowStart and windowEnd seconds from now.
     */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0) {
            throw new IllegalArgumentException("Window start can't be less than 0");
        }
        if (windowEnd < windowStart) {
            throw new IllegalArgumentException("Window end can't be less than window start");
        }
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
