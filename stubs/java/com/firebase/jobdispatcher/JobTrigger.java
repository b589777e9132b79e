// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * When a job runs; made by {@link Trigger}.
 */
public abstract class JobTrigger {

    JobTrigger() {
    }

    /**
     * Runs between windowStart and windowEnd seconds from scheduling (for a recurring job: every
     * windowEnd seconds, at most windowEnd - windowStart early).
     */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;
        private final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        public int getWindowStart() {
            return windowStart;
        }

        public int getWindowEnd() {
            return windowEnd;
        }
    }
}
