/*
 * Authenticates an email and password by posting them in the background and returns the parsed
 * User through LoginCallback. The constructor stores the credentials, and onPreExecute records
 * network availability. doInBackground sends the request and sets failed, error and profile.
 * onPostExecute then picks onSuccess or onFailure on the UI thread. The request carries no
 * Authorization header, and the task keeps no loading flag. A cancelled task never reaches the
 * callback.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppUtils;
import app.model.ServerMessage;
import app.model.User;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginTask extends AsyncTask<Object, Object, Object> {

    /**
     * Recorded in onPreExecute. When it is false, doInBackground skips the request and
     * onPostExecute reports "no_internet".
     */
    boolean networkAvailable = false;
    boolean failed = false;
    Activity activity;
    String response;
    String email;
    /**
     * Kept for the task's lifetime; only doInBackground reads email and password.
     */
    String password;
    String errorMessage = "";
    /**
     * Set only when the response is valid JSON and not flagged as an error.
     */
    User profile;
    ServerMessage error;

    LoginCallback callback;

    public interface LoginCallback {
        void onSuccess(User user);

        void onFailure(String msg);
    }


    public LoginTask(Activity activity, String email, String password, LoginCallback callback) {
        super();
        this.email = email;
        this.password = password;
        this.activity = activity;
        this.callback = callback;
        this.errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detach() {
        activity = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {

            // If this throws, networkAvailable stays false and the login is reported as offline.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);

        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {

        if (!networkAvailable) {
            return null;
        }

        try {

            // Body fields: grant_type fixed to "password", the email as given, and the password
            // after GlobalFunctions.digest with "SHA-256".
            HashMap<String, String> bodyArgs = new HashMap<>(3);
            bodyArgs.put("grant_type", "password");
            bodyArgs.put("email", this.email);
            bodyArgs.put("password", GlobalFunctions.digest("SHA-256", this.password));

            // Left empty, because this request sends no token.
            HashMap<String, String> headerArgs = new HashMap<>(1);

            HttpResponseBean httpResponseBean = GlobalFunctions.Post_StreamX_WWW(bodyArgs, headerArgs, "https://api.backend.example/user/authenticate");
            response = httpResponseBean.getResponse();

            // When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so neither
            // callback fires.
            if (isCancelled()) {
                return null;
            }

            // A valid JSON body is read twice: first as a ServerMessage to test for an error,
            // then, only if it is not one, as the User.
            if (GlobalFunctions.isJSONValid(response)) {

                JSONObject jsonObject = new JSONObject(response);
                error = ServerMessage.fromJson(jsonObject);

                // The HTTP status replaces the parsed status, and the message comes from
                // AppUtils.errorMessageForCode for that status.
                error.setStatus(httpResponseBean.getStatus());
                error.setMessage(AppUtils.errorMessageForCode(activity, error.getStatus()));

                if (AppUtils.isErrorResponse(error)) {// server message

                    failed = true;

                } else {
                    profile = User.fromJson(jsonObject);
                }

            } else {
                // Body is not valid JSON: failure, with error left null and the default message
                // kept.
                failed = true;
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
            failed = true;
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        // Adds nothing to the base behaviour; this task has no loading flag to reset.
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {

            if (networkAvailable) {

                if (failed) {

                    // The server-derived text replaces the default only if it is flagged as an
                    // error and is non-empty. Otherwise onFailure gets the generic resource
                    // string.
                    if (error != null && AppUtils.isErrorResponse(error)
                            && !error.getMessage().isEmpty()) {
                        errorMessage = error.getMessage();
                    }

                    callback.onFailure(errorMessage);

                } else {
                    callback.onSuccess(profile);
                }
            } else {
                // Offline: a broadcast carries the check-internet string for display, and
                // onFailure gets the fixed token "no_internet".
                activity.sendBroadcast(
                        new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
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

    @Override
    protected void onCancelled(Object result) {
        super.onCancelled(result);
    }
}
