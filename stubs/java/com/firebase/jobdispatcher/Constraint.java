// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * Conditions a job waits for.
 */
public final class Constraint {

    /* Some network connection */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
