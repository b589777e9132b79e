// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * How a job that asked to be run again is retried.
 */
public final class RetryStrategy {

    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    /* Waits 30 s, doubling each time (JobScheduler caps the wait at 5 hours) */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30);

    private final int policy;
    private final int initialBackoff;

    RetryStrategy(int policy, int initialBackoff) {
        this.policy = policy;
        this.initialBackoff = initialBackoff;
    }

    public int getPolicy() {
        return policy;
    }

    /**
     * Seconds before the first retry.
     */
    public int getInitialBackoff() {
        return initialBackoff;
    }
}
