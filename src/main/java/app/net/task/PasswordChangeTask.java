/*
 * Changes the signed-in user's password with an authorized PUT and reports the outcome to a
 * PasswordChangeListener. onPreExecute checks connectivity. doInBackground sends SHA-256 digests
 * of the old and new passwords and sets failed and result from the parsed reply. onPostExecute
 * reads those fields to choose between onRequestSuccess and onRequestError. This task keeps no
 * inProgress flag and sends no broadcast when offline.
 */
package app.net.task;

import android.app.Activity;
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
 * Password Change Task
 * <p>
 * Task for changing the user's password
 *
 */
public class PasswordChangeTask extends AsyncTask<Object, Object, Object> {

    boolean networkAvailable = false;
    boolean failed = false;
    String responseBody;
    String errorMessage = "";

    String oldPassword = "";
    String newPassword = "";

    Activity activity;
    PasswordChangeListener listener;
    ServerMessage result;

    public PasswordChangeTask(Activity activity, String oldPassword, String newPassword,
                              PasswordChangeListener listener) {
        this.activity = activity;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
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
                // Create JSON object to be passed to the server
                JSONObject passwordChangeData = new JSONObject();
                // Both passwords are hashed with the same SHA-256 digest before sending, so the
                // raw text is never placed in the body.
                passwordChangeData.put("oldPassword",
                        GlobalFunctions.digest("SHA-256", oldPassword));
                passwordChangeData.put("password", GlobalFunctions.digest("SHA-256", newPassword));

                HashMap<String, String> headers = new HashMap<>(1);
                // Pass authorization know who you are
                headers.put("Authorization", GlobalFunctions.decryptData(
                        AppPreferences.getInstance(activity).getAccessToken()));
                HttpResponseBean responseBean = GlobalFunctions.Post_Stream(passwordChangeData, headers, "https://api.backend.example/user/password/change", "PUT");
                responseBody = responseBean.getResponse();

                // If the task was cancelled during the request, the reply is ignored and failed
                // stays false. AsyncTask then calls onCancelled instead of onPostExecute.
                if (!isCancelled()) {
                    // Parse response
                    if (GlobalFunctions.isJSONValid(responseBody)) {
                        JSONObject responseJSONObject = new JSONObject(responseBody);
                        result = ServerMessage.fromJson(responseJSONObject);
                        result.setStatus(responseBean.getStatus());
                        result.setMessage(AppUtils.errorMessageForCode(activity, result.getStatus()));

                        if (AppUtils.isErrorResponse(result)) {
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
    }

    @Override
    protected void onPostExecute(Object aVoid) {
        super.onPostExecute(aVoid);

        try {
            if (networkAvailable) {
                if (failed) {
                    // The status-based text replaces the default only when result is an error and
                    // that text is non-empty. Otherwise the resource text from the constructor is
                    // sent.
                    if(result != null && AppUtils.isErrorResponse(result)) {
                        if(!result.getMessage().isEmpty())
                            errorMessage = result.getMessage();
                    }
                    listener.onRequestError(errorMessage);
                } else {
                    listener.onRequestSuccess();
                }
            } else {
                // Offline runs report the "no_internet" key rather than translated text.
                listener.onRequestError("no_internet");
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
            // Something went wrong
            listener.onRequestError(errorMessage);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // An exception here leaves networkAvailable false, so the run reports "no_internet".
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onCancelled(Object aVoid) {
        super.onCancelled(aVoid);
    }

    public interface PasswordChangeListener {
        void onRequestSuccess();

        void onRequestError(String errorMessage);

    }


}
