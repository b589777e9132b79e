/*
 * Asks the server to verify the current user by sending an authorized PUT with an empty JSON
 * object as its body. onPreExecute stores network availability and sets running. doInBackground
 * marks failure for invalid JSON or for a reply that AppUtils.isErrorResponse flags. onPostExecute
 * reports the stored outcome to the ResultCallback on the UI thread. No data comes back on
 * success.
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

/**
 * Request to verify the current user
 */
public class VerifyUserTask extends AsyncTask<Object, Object, Object> {

	/**
	 * False if CheckNetwork says so or throws; the task then sends no request and reports
	 * "no_internet".
	 */
	boolean networkAvailable = false;
	/**
	 * Set by doInBackground on failure and read by onPostExecute afterwards.
	 */
	boolean failed = false;

	public boolean running = false;
	String errorMessage = "";
	String responseBody;
	ServerMessage apiError;
	ResultCallback listener;
	Activity activity;

	public interface ResultCallback {
		public void onSuccess();
		public void onFailure(String errorMessage);
	}


	public VerifyUserTask(Activity activity, ResultCallback listener) {
		this.activity = activity;
		this.listener = listener;
		// The generic localized failure text; reading it needs a non-null activity.
		this.errorMessage = activity.getString(R.string.message_error_occured);
	}

	public void detach() {
		activity = null;
	}

	@Override
	protected Object doInBackground(Object... args0) {
		// The request is skipped without network, and onPostExecute takes the no-network branch.
		if (!networkAvailable)
			return null;

		HttpResponseBean responseBean;
		try {
			// setup json
			JSONObject jsonObject = new JSONObject();

			HashMap<String, String> headers = new HashMap<String, String>(1);
			headers.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

			// The body is {} sent with the HTTP method "PUT"; only the authorization header
			// identifies the user.
			responseBean = GlobalFunctions.Post_Stream(jsonObject, headers, "https://api.app-backend.example/user/verify", "PUT");
			responseBody = responseBean.getResponse();

			// If cancelled, onCancelled runs instead of onPostExecute, so no callback is made.
			if (isCancelled())
				return null;
			
			// There is no separate 401 check here; an unauthorized reply is judged only through
			// isErrorResponse, once its body is valid JSON.
			if (!GlobalFunctions.isJSONValid(responseBody)) { // Not valid JSON
				failed = true;
			} else {
				// Handling APIs error block
				JSONObject jsonObj = new JSONObject(responseBody);
				apiError = ServerMessage.fromJson(jsonObj);
				// The HTTP status is stored on the message so errorMessageForCode and
				// isErrorResponse can use it.
				apiError.setStatus(responseBean.getStatus());
				// The server's message is overwritten by errorMessageForCode's result for the HTTP
				// status.
				apiError.setMessage(AppUtils.errorMessageForCode(activity, apiError.getStatus()));
				if (AppUtils.isErrorResponse(apiError)) {
					failed = true;
					return null;
				}
			}

		} catch (Exception e) {
			GlobalFunctions.printException(e);
			failed = true;
		}

		// Arriving here with failed unset means a valid, unflagged reply, which onPostExecute
		// reports as success.
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		running = false;
	}

	@Override protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		running = false;
        try {
		if (networkAvailable) { // Network available
			if (failed) { // Request failed
				// The apiError message is used only for a flagged error with non-empty text;
				// otherwise the default text is sent.
				if (apiError != null && AppUtils.isErrorResponse(apiError) && !apiError.getMessage().isEmpty())
					errorMessage = apiError.getMessage();

                listener.onFailure(errorMessage);
			} else { // Request is successful
					listener.onSuccess();
			}
		} else { // Network isn't available
			// Shows the check-internet text through a broadcast, then reports the fixed code
			// "no_internet".
			activity.sendBroadcast(new Intent("show_info_msg_broadcast")
					.putExtra("msg_bundle", activity.getString(R.string.check_internet)));
			listener.onFailure("no_internet");
		}
        } catch (Exception ex) {
            // An exception during dispatch, including one from the listener, falls back to
            // onFailure with errorMessage.
            GlobalFunctions.printException(ex);
            listener.onFailure(errorMessage);
        }
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		running = true;

        try {
		// Runs on the UI thread before doInBackground reads the value.
		networkAvailable = GlobalFunctions.CheckNetwork(activity);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
	}

	@Override
	protected void onCancelled(Object result) {
		super.onCancelled(result);
		running = false;
	}

}
