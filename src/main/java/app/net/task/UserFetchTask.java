/*
 * Loads the signed-in user's profile with an authorized GET and reports it to a UserFetchListener.
 * doInBackground branches on the HTTP status before parsing anything. onPostExecute then chooses
 * onUserFetched or onUserFetchError from failed, result and errorMessage. A 401 is mapped to a
 * fixed "UnAuthorized" message, so callers can tell a rejected token apart from other errors.
 * inProgress is true from onPreExecute until completion or cancellation.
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
import app.model.User;

/**
 * Fetch user task
 * Get the user's profile
 *
 */
public class UserFetchTask extends AsyncTask<Object, Object, Object> {

    boolean networkAvailable = false;
    boolean failed = false;
    String responseBody;
    public boolean inProgress = false;
    String errorMessage = "";

    Activity activity;
    UserFetchListener listener;
    User userProfile;
    ServerMessage result;

    public UserFetchTask(Activity activity, UserFetchListener listener) {
        this.activity = activity;
        this.listener = listener;

        // Fallback error text, read while activity is still attached.
        errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detachActivity() {
        activity = null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (networkAvailable) {
            try {

                HashMap<String, String> headers = new HashMap<>(1);
                // Pass authorization know who you are
                headers.put("Authorization", GlobalFunctions.decryptData(
                        AppPreferences.getInstance(activity).getAccessToken()));
                // Unlike the other tasks, this one uses a GET with no body; only the Authorization
                // header identifies the user.
                HttpResponseBean responseBean =
                        GlobalFunctions.Get_Stream("https://api.backend.example/user", headers, false);
                responseBody = responseBean.getResponse();

                // The status is checked first. A 200 marks success without reading the body, a 401
                // is a fixed failure, and any other status falls through to JSON parsing.
                if (!isCancelled()) {
                    // Parse response
                    if (responseBean.getStatus() == 200) {
                        // Success
                        failed = false;
                    } else if (responseBean.getStatus() == 401) {
                        // Invalid token
                        failed = true;
                        // result stays null on this path, so onPostExecute passes "UnAuthorized"
                        // unchanged to onUserFetchError.
                        errorMessage = "UnAuthorized";
                    } else if (GlobalFunctions.isJSONValid(responseBody)) {
                        JSONObject responseJSONObject = new JSONObject(responseBody);
                        result = ServerMessage.fromJson(responseJSONObject);
                        result.setStatus(responseBean.getStatus());
                        result.setMessage(AppUtils.errorMessageForCode(activity, result.getStatus()));

                        if (AppUtils.isErrorResponse(result)) {
                            failed = true;
                        } else {
                            // Only a non-200, non-401 JSON reply that is not an error sets
                            // userProfile here.
                            userProfile = User.fromJson(responseJSONObject);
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
        this.inProgress = false;

        try {
            if (networkAvailable) {
                if (failed) {
                    // For an error result, non-empty status-based text replaces whatever
                    // errorMessage held.
                    if(result != null && AppUtils.isErrorResponse(result)) {
                        if(!result.getMessage().isEmpty())
                            errorMessage = result.getMessage();
                    }
                    listener.onUserFetchError(errorMessage);
                } else {
                    listener.onUserFetched(userProfile);
                }
            } else {
                // When offline, an info broadcast is shown and the listener gets "no_internet".
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
                listener.onUserFetchError("no_internet");
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
            // Something went wrong
            listener.onUserFetchError(errorMessage);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.inProgress = true;

        try {
            // If the check throws, networkAvailable stays false and no request is made.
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

    public interface UserFetchListener {
        void onUserFetched(User userProfile);

        void onUserFetchError(String errorMessage);

    }


}
