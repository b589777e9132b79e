/*
 * Removes a match between the signed-in user and another user through an authorized PUT, then
 * reports to an UnmatchListener. The constructor stores the user, the room name and a reason.
 * doInBackground sends them as JSON and marks the run failed on a non-JSON body, on an error
 * ServerMessage or on any exception. onPostExecute chooses between onUnmatchSuccess and
 * onUnmatchError from those fields. inProgress is true from onPreExecute until completion or
 * cancellation.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ServerMessage;

/**
 * Unmatch Task
 * <p>
 * unmatch a user from another
 *
 */
public class UnmatchTask extends AsyncTask<Object, Object, Object> {

    boolean networkAvailable = false;
    boolean failed = false;
    String responseBody;
    String errorMessage = "";
    public boolean inProgress = false;

    /**
     * Sent unchanged as the JSON fields "user", "roomName" and "reason"; a null value is passed to
     * JSONObject.put as given.
     */
    String user, roomName, reason;

    Activity activity;
    UnmatchListener listener;
    ServerMessage result;

    public UnmatchTask(Activity activity, String user, String roomName, String reason,
                       UnmatchListener listener) {
        this.user = user;
        this.roomName = roomName;
        this.reason = reason;
        this.activity = activity;
        this.listener = listener;

        // Fallback error text, read while activity is attached.
        errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detachActivity() {
        activity = null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (networkAvailable) {
            try {
                JSONObject data = new JSONObject();
                data.put("user", user);
                data.put("roomName", roomName);
                data.put("reason", reason);

                HashMap<String, String> headers = new HashMap<>();
                // The access token is decrypted from preferences for each request, so activity
                // must be attached when the background step runs.
                headers.put("Authorization", GlobalFunctions.decryptData(
                        AppPreferences.getInstance(activity).getAccessToken()));

                HttpResponseBean responseBean =
                        GlobalFunctions.Post_Stream(data, headers, "https://api.backend.example/user/matches/unMatch", "PUT");
                responseBody = responseBean.getResponse();

                // If the task was cancelled during the request, the reply is ignored. AsyncTask
                // then calls onCancelled, which clears inProgress, instead of onPostExecute.
                if (!isCancelled()) {
                    // Parse response
                    if (GlobalFunctions.isJSONValid(responseBody)) {
                        JSONObject responseJSONObject = new JSONObject(responseBody);
                        result = ServerMessage.fromJson(responseJSONObject);
                        result.setStatus(responseBean.getStatus());
                        result.setMessage(AppUtils.errorMessageForCode(activity, result.getStatus()));

                        // A JSON reply that AppUtils.isErrorResponse accepts becomes a failure.
                        // Any other JSON reply leaves failed false, and that counts as success.
                        if(AppUtils.isErrorResponse(result)) {
                            failed = true;
                        }

                    } else failed = true;
                }
            } catch (Exception e) {
                GlobalFunctions.printException(e);
                failed = true;
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        inProgress = false;
    }

    @Override
    protected void onPostExecute(Object aVoid) {
        super.onPostExecute(aVoid);
        inProgress = false;

        try {
            if (networkAvailable) {
                if (failed) {
                    // The status-based message from doInBackground replaces the default only if it
                    // is non-empty, so an empty mapping still shows the resource text.
                    if(result != null && AppUtils.isErrorResponse(result)) {
                        if(!result.getMessage().isEmpty())
                            errorMessage = result.getMessage();
                    }
                    listener.onUnmatchError(errorMessage);
                } else {
                    listener.onUnmatchSuccess();
                }
            } else {
                // When offline, the user sees an info broadcast and the listener receives
                // "no_internet".
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
                listener.onUnmatchError("no_internet");
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
            // Something went wrong
            listener.onUnmatchError(errorMessage);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        inProgress = true;

        try {
            // A throwing check leaves networkAvailable false, which sends the run down the offline
            // path.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onCancelled(Object aVoid) {
        super.onCancelled(aVoid);
        inProgress = false;
    }

    public interface UnmatchListener {
        void onUnmatchSuccess();

        void onUnmatchError(String errorMessage);

    }


}
