/*
 * Fetches the user's settings with an authorized GET request in the background and returns them as
 * a SearchFilter through SettingsCallback. onPreExecute sets loading and records network
 * availability. doInBackground sends the request and sets failed, error, errorMessage and
 * settings. onPostExecute reads these on the UI thread and picks onSuccess or onFailure. A JSON
 * object reply is taken as settings unless AppUtils.isErrorResponse flags it. A body that cannot
 * be read as a JSON object fails. Cancelled tasks end in onCancelled without a callback.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.SearchFilter;
import app.model.ServerMessage;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingsTask extends AsyncTask<Object, Object, Object> {

    /**
     * Recorded in onPreExecute. When it is false, no request is made and onPostExecute reports
     * "no_internet".
     */
    boolean networkAvailable = false;
    boolean failed = false;
    /**
     * True from onPreExecute until onPostExecute or cancellation.
     */
    public boolean loading = false;
    Activity activity;
    String responseBody;
    String errorMessage = "";
    SearchFilter settings;
    /**
     * Parsed from every valid JSON object reply, including successful ones; only isErrorResponse
     * makes it a failure.
     */
    ServerMessage error;

    SettingsCallback callback;

    public interface SettingsCallback {
        void onSuccess(SearchFilter settings);

        void onFailure(String msg);
    }


    public SettingsTask(Activity activity, SettingsCallback callback) {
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
            // If this throws, networkAvailable stays false and the task takes the offline path.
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
            // The stored access token is decrypted and sent as the Authorization header.
            headers.put(
                    "Authorization",
                    GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken())
            );

            HttpResponseBean bean = GlobalFunctions.Get_Stream("https://api.backend.example/user/settings", headers, true);
            responseBody = bean.getResponse();

            // When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so neither
            // callback runs.
            if (isCancelled()) {
                return null;
            }

            // A 401 is caught before parsing and leaves error null, so onFailure receives
            // "UnAuthorized".
            if (bean.getStatus() == 401) { // UnAuthorized
                failed = true;
                errorMessage = "UnAuthorized";
            } else if (GlobalFunctions.isJSONValid(responseBody)) {

                // A valid JSON array body throws here and ends in the catch block as a failure.
                JSONObject jsonObject = new JSONObject(responseBody);
                error = ServerMessage.fromJson(jsonObject);

                // The HTTP status replaces the parsed status, and the message is set from
                // AppUtils.errorMessageForCode for that status.
                error.setStatus(bean.getStatus());
                error.setMessage(AppUtils.errorMessageForCode(activity, error.getStatus()));

                // The same JSON object is read as settings only when it is not flagged as an
                // error.
                if (AppUtils.isErrorResponse(error)) {// server message

                    failed = true;

                } else {

                    settings = SearchFilter.fromJson(jsonObject);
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

                    // The default message gives way to the server-derived one only when the error
                    // is flagged and its message is non-empty.
                    if (error != null && AppUtils.isErrorResponse(error) && !error.getMessage().isEmpty())
                        errorMessage = error.getMessage();
                    callback.onFailure(errorMessage);

                } else {
                    callback.onSuccess(settings);
                }
            } else {
                // Offline: a broadcast carries the check-internet string for display, while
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
            // If the broadcast or a callback throws, onFailure is still called with errorMessage,
            // so it can follow an onSuccess that threw.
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
