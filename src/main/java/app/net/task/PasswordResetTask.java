/*
 * Sets a new password using a reset token and reports the outcome to a PasswordResetListener. It
 * posts the token together with the SHA-256 digest of the new password. It sends no Authorization
 * header, so it needs no stored access token. onPreExecute decides connectivity, doInBackground
 * fills failed and result, and onPostExecute chooses the callback from those fields.
 */
package app.net.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

import app.common.AppUtils;
import app.model.ServerMessage;

/**
 * Password Reset Task
 * <p>
 * Task for setting a new password with a reset token
 *
 */
public class PasswordResetTask extends AsyncTask<Object, Object, Object> {

    boolean networkAvailable = false;
    boolean failed = false;
    String responseBody;
    String errorMessage = "";

    String token = "";
    String password = "";
    Activity activity;
    PasswordResetListener listener;
    ServerMessage result;

    public PasswordResetTask(Activity activity, String token, String password,
                             PasswordResetListener listener) {
        this.activity = activity;
        this.token = token;
        this.password = password;
        this.listener = listener;

        // Fallback error text, read before activity can be detached.
        errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detachActivity() {
        activity = null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (networkAvailable) {
            try {
                // Left empty on purpose: the reset token travels in the body instead of a header.
                HashMap<String, String> headers = new HashMap<>();
                JSONObject data = new JSONObject();
                data.put("token", token);
                // The password is sent only as its SHA-256 digest, matching the other password
                // tasks.
                data.put("password", GlobalFunctions.digest("SHA-256", password));

                HttpResponseBean responseBean =
                        GlobalFunctions.Post_Stream(data, headers, "https://api.backend.example/user/password/reset", "POST");
                responseBody = responseBean.getResponse();

                // A cancelled run skips parsing, and onPostExecute is not called.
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
                    // The status-based message is used only for an error result with non-empty
                    // text. Parse exceptions leave result null and keep the default.
                    if(result != null && AppUtils.isErrorResponse(result)) {
                        if(!result.getMessage().isEmpty())
                            errorMessage = result.getMessage();
                    }
                    listener.onRequestError(errorMessage);
                } else {
                    listener.onRequestSuccess();
                }
            } else {
                // Offline is reported with the "no_internet" key.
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
            // If the connectivity check throws, the run is treated as offline.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onCancelled(Object aVoid) {
        super.onCancelled(aVoid);
    }

    public interface PasswordResetListener {
        void onRequestSuccess();

        void onRequestError(String errorMessage);

    }
}
