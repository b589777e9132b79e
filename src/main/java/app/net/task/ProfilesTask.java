/*
 * Loads a list of user profiles with an authorized GET request in the background and returns them
 * as User objects through ProfilesCallback. onPreExecute sets loading and records network
 * availability. doInBackground sends the request and fills failed, error, errorMessage and
 * profiles. onPostExecute reads those fields on the UI thread to choose onSuccess or onFailure. A
 * JSON array is the only success shape; a JSON object is always treated as a server message and a
 * failure. Cancelled tasks never reach the callback.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ServerMessage;
import app.model.User;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilesTask extends AsyncTask<Object, Object, Object> {

    /**
     * Recorded in onPreExecute. When it is false, the request is skipped and onPostExecute reports
     * "no_internet".
     */
    boolean networkAvailable = false;
    boolean failed = false;
    /**
     * True from onPreExecute until onPostExecute or cancellation, so callers can see that a load
     * is still running.
     */
    public boolean loading = false;
    Activity activity;
    String responseBody;
    String errorMessage = "";
    /**
     * Null unless a JSON array was received. An empty array gives an empty list.
     */
    ArrayList<User> profiles;
    /**
     * Set only when the reply is a JSON object.
     */
    ServerMessage error;

    ProfilesCallback callback;

    public interface ProfilesCallback {
        void onSuccess(ArrayList<User> users);

        void onFailure(String msg);
    }


    public ProfilesTask(Activity activity, ProfilesCallback callback) {
        super();
        this.activity = activity;
        this.callback = callback;
        this.errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detach() {
        activity = null;
    }

    /**
     * *
     * First method called. Checks the network before running in background
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loading = true;
        try {
            // If this throws, networkAvailable stays false and the task behaves as offline.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * *
     * Called to run in background without freezing the UI
     */
    @Override
    protected Object doInBackground(Object... args) {

        if (!networkAvailable) {
            return null;
        }

        try {

            HashMap<String, String> headers = new HashMap<>(1);
            // The decrypted stored access token is sent as the Authorization header.
            headers.put(
                    "Authorization",
                    GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken())
            );

            HttpResponseBean bean = GlobalFunctions.Get_Stream("https://api.backend.example/user/profiles", headers, true);
            responseBody = bean.getResponse();

            // When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no callback
            // fires.
            if (isCancelled()) {
                return null;
            }

            // A 401 leaves error null, so onFailure receives "UnAuthorized".
            if (bean.getStatus() == 401) { // UnAuthorized
                failed = true;
                errorMessage = "UnAuthorized";
            } else if (GlobalFunctions.isJSONValid(responseBody)) {

                // Each array element becomes a User in array order. A non-object element throws,
                // and the whole load fails.
                if (GlobalFunctions.isJSONArray(responseBody)) {//returned results

                    profiles = new ArrayList<>();
                    JSONArray usersArray = new JSONArray(responseBody);
                    for (int i = 0; i < usersArray.length(); i++) {
                        profiles.add(User.fromJson(usersArray.getJSONObject(i)));
                    }

                } else {//returned server message

                    // A JSON object is a failure whatever isErrorResponse says. Its text reaches
                    // onFailure only if it is flagged as an error and is non-empty.
                    error = ServerMessage.fromJson(new JSONObject(responseBody));
                    error.setStatus(bean.getStatus());
                    error.setMessage(AppUtils.errorMessageForCode(activity, error.getStatus()));

                    failed = true;
                }


            } else {
                // Body is not valid JSON: failure with the default message.
                failed = true;
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
            failed = true;
        }
        return null;
    }

    @Override
    protected void onCancelled(Object result) {
        // The base onCancelled(Object) calls onCancelled(), so loading is reset on either path.
        super.onCancelled(result);
        loading = false;
    }

    /**
     * *
     * Called after doInBackground finish execution without being cancelled
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        loading = false;
        try {

            if (networkAvailable) {

                if (failed) {

                    // Chooses the failure text: the server-derived message when flagged and
                    // non-empty, otherwise "UnAuthorized" or the generic resource string.
                    if (error != null && AppUtils.isErrorResponse(error) && !error.getMessage().isEmpty())
                        errorMessage = error.getMessage();
                    callback.onFailure(errorMessage);

                } else {
                    callback.onSuccess(profiles);
                }
            } else {
                // Offline: a broadcast carries the check-internet string for display, and
                // onFailure gets the fixed token "no_internet".
                activity.sendBroadcast(
                        new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle",
                                activity.getString(R.string.check_internet)
                        )
                );
                callback.onFailure("no_internet");
            }
        } catch (Exception e) {
            // If the broadcast or a callback throws, onFailure is still called with errorMessage.
            GlobalFunctions.printException(e);
            callback.onFailure(errorMessage);
        }
    }

    /**
     * *
     * Called after cancel() is called.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        loading = false;
    }

}
