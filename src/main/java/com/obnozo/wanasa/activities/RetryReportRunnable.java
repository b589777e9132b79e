/*
 * Retry after a token refresh: sets the refreshing flag, then sends the report again with the same
 * user id and reason.
 */
package com.obnozo.wanasa.activities;

class RetryReportRunnable implements Runnable {
    private final ReportCallback callback;

    RetryReportRunnable(ReportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.refreshing = true;
        callback.activity.reportUser(callback.userId, callback.reason);
    }
}
