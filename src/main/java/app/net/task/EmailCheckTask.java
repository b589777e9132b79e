/*
 * Asks the server whether an email can still be registered and reports the answer to an
 * EmailCheckListener. onPreExecute records connectivity, doInBackground posts the email and sets
 * failed and result from the HTTP status, and onPostExecute turns those fields into a listener
 * callback. The fields are the only channel between the steps, so each step must write them before
 * the next one reads them. inProgress is true from onPreExecute until the task completes or is
 * cancelled.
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

import app.common.AppUtils;
import app.model.ServerMessage;

/**
 * Email check Task
 * <p>
 * Task for checking if email exists is server
 *
 */
public class EmailCheckTask extends AsyncTask<Object, Object, Object> {

    /**
     * Written in onPreExecute before doInBackground runs; while false, no request is sent and the
     * listener receives "no_internet".
     */
    boolean networkAvailable = false;
    boolean failed = false;
    String responseBody;
    public boolean inProgress = false;
    String errorMessage = "";

    String email;

    Activity activity;
    EmailCheckListener listener;
    ServerMessage result;

    public EmailCheckTask(Activity activity, String email, EmailCheckListener listener) {
        this.activity = activity;
        this.email = email;
        this.listener = listener;

        // Read here, while activity is still attached, as the fallback text for onEmailError.
        errorMessage = activity.getString(R.string.message_error_occured);
    }

    /**
     * After this call, later steps that read activity receive null.
     */
    public void detachActivity() {
        activity = null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (networkAvailable) {
            try {
                JSONObject data = new JSONObject();
                data.put("email", email);

                HashMap<String, String> headers = new HashMap<>(1);
                HttpResponseBean responseBean =
                        GlobalFunctions.Post_Stream(data, headers, "https://api.backend.example/user/email/check", "POST");
                responseBody = responseBean.getResponse();

                if (!isCancelled()) {
                    // Only statuses below 200 or at 400 and above count as failure. For example, a
                    // 409 sets failed and, if the body is JSON, keeps the status in result. A 2xx
                    // or 3xx leaves failed false, which onPostExecute reports as available.
                    if (responseBean.getStatus() < 200 || responseBean.getStatus() >= 400) {
                        failed = true;
                        if (GlobalFunctions.isJSONValid(responseBody)) {
                            JSONObject responseJSONObject = new JSONObject(responseBody);
                            result = ServerMessage.fromJson(responseJSONObject);
                            result.setStatus(responseBean.getStatus());
                            result.setMessage(AppUtils.errorMessageForCode(activity, result.getStatus()));
                        }
                    }
                }

            } catch (Exception e) {
                // Network or JSON exceptions also mark the run failed, so the listener gets the
                // default message.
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
                    if(result != null && AppUtils.isErrorResponse(result)) {
                        // A 409 replaces the default text with the "already_exists" key so callers
                        // can tell a taken email from other errors.
                        if (result.getStatus() == 409)
                            errorMessage = "already_exists";
                    }
                    listener.onEmailError(errorMessage);
                } else {
                    listener.onEmailAvailable();
                }
            } else {
                // When offline, an info broadcast is shown and the listener still receives an
                // error.
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
                listener.onEmailError("no_internet");
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
            // Something went wrong
            listener.onEmailError(errorMessage);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        inProgress = true;

        try {
            // If this check throws, networkAvailable stays false and the run is treated as
            // offline.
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

    public interface EmailCheckListener {
        void onEmailAvailable();

        void onEmailError(String errorMessage);

    }


}
