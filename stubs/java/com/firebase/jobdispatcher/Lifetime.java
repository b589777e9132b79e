// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * How long a scheduled job is kept.
 */
public final class Lifetime {

    /* Dropped when the device restarts */
    public static final int UNTIL_NEXT_BOOT = 1;
    /* Kept across restarts (the manifest needs RECEIVE_BOOT_COMPLETED) */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
