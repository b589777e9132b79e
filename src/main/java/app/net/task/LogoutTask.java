/*
 * Logs the user out by sending a PUT with an empty JSON body and the decrypted access token in the
 * background, and reports through LogoutCallback, whose onSuccess carries no data. onPreExecute
 * records network availability, doInBackground makes the call and sets failed and error, and
 * onPostExecute chooses the callback. Success needs a valid JSON reply that
 * AppUtils.isErrorResponse does not flag. A 401 has no branch of its own and is judged the same
 * way. When offline, onFailure("no_internet") is called without any broadcast.
 */
package app.net.task;

import android.app.Activity;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ServerMessage;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

public class LogoutTask extends AsyncTask<Object, Object, Object> {

    boolean networkAvailable = false;
    /**
     * Stays false only when the reply is valid JSON and is not flagged as an error.
     */
    boolean failed = false;
    Activity activity;
    String response;
    String errorMessage = "";
    ServerMessage error;

    LogoutCallback callback;

    public interface LogoutCallback {
        void onSuccess();

        void onFailure(String msg);
    }


    public LogoutTask(Activity activity, LogoutCallback callback) {
        super();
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
            // If this throws, networkAvailable stays false and the task reports "no_internet".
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

            HashMap<String, String> headers = new HashMap<>(1);
            // The stored access token goes through GlobalFunctions.decryptData before it is sent
            // as the Authorization header.
            headers.put(
                    "Authorization",
                    GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken())
            );

            // Post_Stream is given "PUT" as the method and an empty JSONObject as the body.
            HttpResponseBean httpResponseBean = GlobalFunctions.Post_Stream(new JSONObject(), headers, "https://api.backend.example/user/logout", "PUT");
            response = httpResponseBean.getResponse();

            // When cancelled, onCancelled runs instead of onPostExecute and no callback fires.
            if (isCancelled()) {
                return null;
            }

            // No model is parsed; the reply only decides between success and failure.
            if (GlobalFunctions.isJSONValid(response)) {

                JSONObject jsonObject = new JSONObject(response);
                error = ServerMessage.fromJson(jsonObject);

                error.setStatus(httpResponseBean.getStatus());
                // The message is set from AppUtils.errorMessageForCode for the HTTP status just
                // stored.
                error.setMessage(AppUtils.errorMessageForCode(activity, error.getStatus()));

                if (AppUtils.isErrorResponse(error)) { // server message
                    failed = true;
                }


            } else {
                // Body is not valid JSON, for example an empty reply: failure with the default
                // message.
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
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {

            if (networkAvailable) {

                if (failed) {

                    // The server-derived text is used only if it is flagged as an error and is
                    // non-empty.
                    if (error != null && AppUtils.isErrorResponse(error)
                            && !error.getMessage().isEmpty()) {
                        errorMessage = error.getMessage();
                    }

                    callback.onFailure(errorMessage);

                } else {
                    callback.onSuccess();
                }
            } else {
                // Unlike the online path, nothing is broadcast here; the caller only gets the
                // "no_internet" token.
                callback.onFailure("no_internet");
            }
        } catch (Exception e) {
            // If a callback throws, onFailure is called with errorMessage, so an onSuccess that
            // throws is followed by onFailure.
            GlobalFunctions.printException(e);
            callback.onFailure(errorMessage);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        super.onCancelled(result);
    }
}
