/*
 * Adds a loading overlay and three background requests to a connected activity: fetching report
 * and unmatch reasons, reporting a user, and unmatching a user. Each request shows the overlay,
 * keeps its task in a field and passes a callback that hides the overlay again, handles token
 * refresh through the shared refreshing flag and reports the result. onCreate must run first so
 * the handler and caches exist; onDestroy cancels and detaches whichever tasks were started last.
 */
package com.obnozo.wanasa.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import app.common.AppUtils;
import app.model.Reason;
import app.net.task.ReportReasonsTask;
import app.net.task.ReportUserTask;
import app.net.task.UnmatchTask;

import java.util.ArrayList;

public abstract class LoadingActivity extends ConnectedActivity {

    // global cache containers
    public static ArrayList<Reason> cachedReportReasons, cachedUnmatchReasons;
    
    /**
     * True only while a retry after a token refresh is pending or running. The callbacks use it to
     * tell an expired access token apart from an expired session.
     */
    boolean         refreshing;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there.
     */
    Handler         uiHandler;

    /**
     * May be null, so every show and hide checks it first.
     */
    RelativeLayout  loadingOverlay;

    /**
     * Each field holds only the latest task of its kind, because a new call overwrites it.
     */
    ReportReasonsTask reportReasonsTask;
    ReportUserTask reportTask;
    UnmatchTask     unmatchTask;

    /**
     * this method fetches the report and unmatch reasons and finally calls the given runnable on the main thread
     * @param runnable the runnable to be executed after a successful fetch, note the runnable code should execute on the main thread
     */
    public void runWithLoader(final Runnable runnable){

        // show loader
        if(loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        reportReasonsTask = new ReportReasonsTask(this, new LoadCallback(this, runnable));
        // Runs on the thread pool, so it is not queued behind report or unmatch tasks, which start
        // through execute().
        reportReasonsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();

        if(cachedReportReasons == null) {
            cachedReportReasons = new ArrayList<>();
        }
        if(cachedUnmatchReasons == null) {
            cachedUnmatchReasons = new ArrayList<>();
        }
    }

    @Override
    protected void onDestroy() {
        if(reportReasonsTask !=  null){
            reportReasonsTask.cancel(true);
            reportReasonsTask.detach();
        }
        if(unmatchTask != null){
            unmatchTask.cancel(true);
            unmatchTask.detachActivity();
        }
        if(reportTask != null){
            reportTask.cancel(true);
            reportTask.detach();
        }
        AppUtils.cancelRefresh();

        super.onDestroy();
    }

    public void reportUser(final String userId, final String reason){

        // show loader
        if(loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        reportTask = new ReportUserTask(this, userId, reason,
                new ReportCallback(this, userId, reason));
        reportTask.execute();
    }

    public void unmatchUser(final String userId, final String roomName, final String displayName){

        // show loader
        if(loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        unmatchTask = new UnmatchTask(this, userId, roomName, displayName,
                new UnmatchCallback(this, roomName, userId, displayName));
        unmatchTask.execute();
    }
}
