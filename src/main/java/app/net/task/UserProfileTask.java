/*
 * Loads the current user's own profile with an authorized GET and returns it as a User.
 * onPreExecute stores network availability and sets running. doInBackground fails on a 401 or
 * invalid JSON. Otherwise it parses the reply object twice: first as a ServerMessage to test for
 * an error, then as the User if no error is flagged. onPostExecute reads the stored fields on the
 * UI thread and calls the ResultCallback.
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
import app.model.User;

/**
 * Get the current user data
 */
public class UserProfileTask extends AsyncTask<Object, Object, Object> {

	/**
	 * Stays false if the network check throws, so no request is made and "no_internet" is
	 * reported.
	 */
	boolean networkAvailable = false;
	/**
	 * Set on the worker thread when the request fails, and read afterwards by onPostExecute.
	 */
	boolean failed = false;

	public boolean running = false;
	String errorMessage = "";
	String responseBody;
	/**
	 * Set only when the reply passes the error check, so onSuccess receives it non-null.
	 */
	User profile;
	ServerMessage apiError;
	ResultCallback listener;
	Activity activity;

	public interface ResultCallback {
		public void onSuccess(User profile);
		public void onFailure(String errorMessage);
	}

	public UserProfileTask(Activity activity, ResultCallback listener) {
		this.activity = activity;
		this.listener = listener;
		// Default failure text; the activity must be non-null when the task is constructed.
		this.errorMessage = activity.getString(R.string.message_error_occured);
	}

	public void detach() {
		activity = null;
	}

	@Override
	protected Object doInBackground(Object... args0) {
		// Without network, doInBackground returns at once and onPostExecute reports the missing
		// connection.
		if (!networkAvailable)
			return null;

		HttpResponseBean responseBean;
		try {
			HashMap<String, String> headers = new HashMap<String, String>(1);
			headers.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));
			
			responseBean = GlobalFunctions.Get_Stream("https://api.app-backend.example/user", headers, true);
			responseBody = responseBean.getResponse();

			// On cancel the listener is not called, because onCancelled replaces onPostExecute.
			if (isCancelled())
				return null;

			// A 401 fails before parsing, and onFailure receives "UnAuthorized", since apiError
			// stays null.
			if (responseBean.getStatus() == 401) {
				failed = true;
				errorMessage = "UnAuthorized";
			} else if (!GlobalFunctions.isJSONValid(responseBody)) { // Not valid JSON
				failed = true;
			} else {
				// A JSON array reply would make this constructor throw, so that case lands in the
				// catch as a generic failure.
				JSONObject jsonObject = new JSONObject(responseBody);
				// Handling APIs error block
				apiError = ServerMessage.fromJson(jsonObject);
				apiError.setStatus(responseBean.getStatus());
				// The server's message is replaced by errorMessageForCode's result for the status.
				apiError.setMessage(AppUtils.errorMessageForCode(activity, apiError.getStatus()));
				// The same JSON object serves both roles: a flagged error marks failure, and
				// anything else is read as the profile.
				if (AppUtils.isErrorResponse(apiError)) {
					failed = true;
				} else {
					profile = User.fromJson(jsonObject);
				}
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
		running = false;
	}

	@Override protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		running = false;
        try {
		if (networkAvailable) { // Network available
			if (failed) { // Request failed
				// The status-derived message replaces the default only for a flagged error with
				// non-empty text.
				if (apiError != null && AppUtils.isErrorResponse(apiError) && !apiError.getMessage().isEmpty())
					errorMessage = apiError.getMessage();

                listener.onFailure(errorMessage);
			} else { // Request is successful
					listener.onSuccess(profile);
			}
		} else { // Network isn't available
			// Broadcasts the check-internet text for display, then calls onFailure with
			// "no_internet".
			activity.sendBroadcast(new Intent("show_info_msg_broadcast")
					.putExtra("msg_bundle", activity.getString(R.string.check_internet)));
			listener.onFailure("no_internet");
		}
        } catch (Exception ex) {
            // Any exception during dispatch, including from the listener, ends in onFailure with
            // errorMessage.
            GlobalFunctions.printException(ex);
            listener.onFailure(errorMessage);
        }
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		running = true;

        try {
		// Must be known before doInBackground, which reads it on the worker thread.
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
