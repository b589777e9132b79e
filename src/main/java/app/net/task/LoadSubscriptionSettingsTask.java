/*
 * Fetches the user's subscription settings with an authorized GET request off the UI thread and
 * reports the result through SubscriptionSettingsCallback. onPreExecute records whether the
 * network is available, and doInBackground uses that flag to skip or perform the request, filling
 * failed, error, errorMessage and subscriptionSettings. onPostExecute then reads those fields on
 * the UI thread to pick onSuccess or onFailure. A cancelled task ends in the onCancelled methods,
 * so it never reaches the callback. The constructor reads a string resource from the Activity, so
 * it must be given a non-null one.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ServerMessage;
import app.model.SubscriptionSettings;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

public class LoadSubscriptionSettingsTask extends AsyncTask<Object, Object, Object> {

    /**
     * Set once in onPreExecute. doInBackground and onPostExecute both branch on it, so a task that
     * starts offline never sends a request and ends in onFailure("no_internet").
     */
    boolean networkAvailable = false;
    /**
     * Set by every failure path in doInBackground; onPostExecute then calls onFailure instead of
     * onSuccess.
     */
    boolean failed = false;
    /**
     * True from onPreExecute until onPostExecute or cancellation, so callers can read it to tell
     * whether a request is in flight.
     */
    public boolean loading = false;
    Activity activity;
    String responseBody;
    /**
     * Starts as the generic error string from resources. It becomes "UnAuthorized" on a 401, or
     * the server-derived text in onPostExecute, and it is what onFailure receives.
     */
    String errorMessage = "";
    SubscriptionSettings subscriptionSettings;
    /**
     * Parsed from every valid JSON response, not only from errors; only AppUtils.isErrorResponse
     * decides whether it counts as a failure.
     */
    ServerMessage error;

    SubscriptionSettingsCallback callback;

    public interface SubscriptionSettingsCallback {
        void onSuccess(SubscriptionSettings subscriptionSettings);

        void onFailure(String msg);
    }


    public LoadSubscriptionSettingsTask(Activity activity, SubscriptionSettingsCallback callback) {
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
            // If this throws, networkAvailable stays false and the whole task behaves as offline.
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

        // Offline: return at once and leave the no-network report to onPostExecute.
        if (!networkAvailable) {
            return null;
        }

        try {

            HashMap<String, String> headers = new HashMap<>(1);
            // The stored access token is passed through GlobalFunctions.decryptData and sent as
            // the Authorization header value.
            headers.put(
                    "Authorization",
                    GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken())
            );

            HttpResponseBean bean = GlobalFunctions.Get_Stream("https://api.backend.example/user/subscription/settings", headers, true);
            responseBody = bean.getResponse();

            // Checked after the blocking request. When cancelled, AsyncTask calls onCancelled
            // instead of onPostExecute, so no callback is made.
            if (isCancelled()) {
                return null;
            }

            // A 401 is handled before any JSON parsing and leaves error null, so onPostExecute
            // keeps "UnAuthorized" as the failure message.
            if (bean.getStatus() == 401) { // UnAuthorized
                failed = true;
                errorMessage = "UnAuthorized";
            } else if (GlobalFunctions.isJSONValid(responseBody)) {

                JSONObject jsonObject = new JSONObject(responseBody);
                error = ServerMessage.fromJson(jsonObject);

                // The HTTP status replaces the parsed status, and the message is set from
                // AppUtils.errorMessageForCode for that status, so the text shown depends on the
                // code.
                error.setStatus(bean.getStatus());
                error.setMessage(AppUtils.errorMessageForCode(activity, error.getStatus()));

                // A JSON object that is not flagged as an error is parsed a second time, now as
                // the settings.
                if (AppUtils.isErrorResponse(error)) {// server message

                    failed = true;

                } else {

                    subscriptionSettings = SubscriptionSettings.fromJson(jsonObject);
                }


            } else {
                // Body is not valid JSON: the task fails with the default message, because error
                // stays null.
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

                    // The server-derived text replaces errorMessage only if error was parsed, is
                    // flagged as an error and has a non-empty message. For example, a 401 leaves
                    // error null and onFailure gets "UnAuthorized".
                    if (error != null && AppUtils.isErrorResponse(error) && !error.getMessage().isEmpty())
                        errorMessage = error.getMessage();
                    callback.onFailure(errorMessage);

                } else {
                    callback.onSuccess(subscriptionSettings);
                }
            } else {
                // Offline: a broadcast asks for an info message showing the check-internet string,
                // then onFailure gets the fixed token "no_internet" rather than display text.
                activity.sendBroadcast(
                        new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle",
                                activity.getString(R.string.check_internet)
                        )
                );
                callback.onFailure("no_internet");
            }
        } catch (Exception e) {
            // If the broadcast or a callback throws, onFailure is still called with the current
            // errorMessage, so an onSuccess that throws is followed by onFailure.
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
