/*
 * Reports another user, with a reason, to the server by an HTTP POST and tells a ReportListener
 * the result. onPreExecute marks the task running and checks the network. doInBackground posts the
 * user and reason with the decrypted access token as Authorization. onPostExecute picks success or
 * error from the flags the background step set. Without a network it also broadcasts an info
 * message before reporting no_internet.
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

public class ReportUserTask extends AsyncTask<Object, Object, Object> {

	String errorMessage = "";
	String responseBody;
	boolean hasNetwork = false;
	boolean hasError = false;
	public boolean running = false;

    String reportedUser, reason;

    ServerMessage serverMessage;

    Activity activity;
    ReportListener listener;

	public ReportUserTask(Activity activity, String reportedUser, String reason, ReportListener listener) {
        this.reportedUser = reportedUser;
        this.reason = reason;
        this.activity = activity;
        this.listener = listener;
		this.errorMessage = activity.getString(R.string.message_error_occured);
	}

    /**
     * Clears the activity reference; the listener is still called afterwards.
     */
    public void detach() {
        this.activity = null;
    }

	@Override
	protected Object doInBackground(Object... params) {
		if (hasNetwork) {
			try {

               JSONObject jsonObject = new JSONObject();
                jsonObject.put("user", reportedUser);
                jsonObject.put("reason", reason);

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

                String serverUrl = "https://api.chat-backend.example/user/report";

                HttpResponseBean responseBean = GlobalFunctions.Post_Stream(jsonObject, headers, serverUrl, "POST");
				responseBody = responseBean.getResponse();

				if (!isCancelled()) {
                    // Success needs a valid JSON body that AppUtils.isErrorResponse does not flag.
                    // An empty or non-JSON body counts as failure even with a 2xx status.
                    if (GlobalFunctions.isJSONValid(responseBody)) {
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        serverMessage = ServerMessage.fromJson(jsonResponse);
                        serverMessage.setStatus(responseBean.getStatus());
                        // The message parsed from the body is replaced by text chosen for the HTTP
                        // status, and that text becomes the error shown.
                        serverMessage.setMessage(AppUtils.errorMessageForCode(activity , serverMessage.getStatus()));

                        if (AppUtils.isErrorResponse(serverMessage)) {
                            hasError = true;
                        }
                    } else {
                        hasError = true;
                    }
				}
			} catch (Exception e) {
				GlobalFunctions.printException(e);
				hasError = true;
			}
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		running = false;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		running = false;
		try {
			if (hasNetwork) {
				if (hasError) {
					if (serverMessage != null) {
						// The server text is used only on an error response with a non-empty
						// message; otherwise the constructor's default text stands.
						if (AppUtils.isErrorResponse(serverMessage)) {
							if (!serverMessage.getMessage().isEmpty()) {
								errorMessage = serverMessage.getMessage();
							}
						}
					}

                    listener.onError(errorMessage);
                } else {
                    listener.onSuccess();
                }
			} else {
                // The broadcast needs the activity. If detach has cleared it, the call throws, and
                // the catch reports the default error text instead of no_internet.
                activity.sendBroadcast(new Intent("show_info_msg_broadcast")
                        .putExtra("msg_bundle", activity.getString(R.string.check_internet)));
                listener.onError("no_internet");
			}
		} catch (Exception e) {
			GlobalFunctions.printException(e);
            listener.onError(errorMessage);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// running stays true until onPostExecute or either onCancelled overload clears it.
		running = true;
		try {
			hasNetwork = GlobalFunctions.CheckNetwork(activity);
		} catch (Exception e) {
			GlobalFunctions.printException(e);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		super.onCancelled(result);
		running = false;
	}

    public interface ReportListener {
        void onSuccess();

        void onError(String errorMessage);
    }
}
