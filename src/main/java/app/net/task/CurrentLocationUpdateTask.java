/*
 * Sends an authorized PUT whose JSON body carries the useDefaultLocation flag, then reports the
 * outcome to a ResultCallback. onPreExecute runs first on the UI thread, marks the task running
 * and records network availability. doInBackground reads that flag, performs the request and
 * leaves its outcome in the failed and apiError fields. onPostExecute reads those fields back on
 * the UI thread and calls the listener. Success only means the reply was valid JSON that
 * AppUtils.isErrorResponse does not flag; no data is handed back.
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
 * Tell the server whether the default location is used as the current user's location
 */
public class CurrentLocationUpdateTask extends AsyncTask<Object, Object, Object> {

	/**
	 * Set only in onPreExecute. It stays false if the network check throws, so the task then skips
	 * the request and reports "no_internet".
	 */
	boolean networkAvailable = false;
	/**
	 * Written on the background thread and read in onPostExecute. It becomes true for invalid
	 * JSON, a flagged error reply or any exception.
	 */
	boolean failed = false;

	/**
	 * True from onPreExecute until the task finishes or is cancelled; it is public so callers can
	 * tell whether a request is in flight.
	 */
	public boolean running = false;
	/**
	 * The constructor replaces this with the localized generic error text, which onFailure
	 * receives unless apiError supplies a non-empty message.
	 */
	String errorMessage = "";
	String responseBody;
	ServerMessage apiError;
	boolean useDefaultLocation = false;
	ResultCallback listener;
	Activity activity;

	public interface ResultCallback {
		public void onSuccess();
		public void onFailure(String errorMessage);
	}


	/**
	 * The activity must be non-null here because its string resource is read at once.
	 */
	public CurrentLocationUpdateTask(Activity activity, boolean useDefaultLocation, ResultCallback listener) {
		this.useDefaultLocation = useDefaultLocation ;
		this.activity = activity;
		this.listener = listener;
		this.errorMessage = activity.getString(R.string.message_error_occured);
	}

	public void detach() {
		activity = null;
	}

	@Override
	protected Object doInBackground(Object... args0) {
		// With no network the request is skipped, and onPostExecute takes its no-network branch
		// because networkAvailable is still false.
		if (!networkAvailable)
			return null;

		HttpResponseBean responseBean;
		try {

			JSONObject jsonObject = new JSONObject();
			// The flag is sent as text, so true becomes {"useDefaultLocation":"true"} rather than
			// a JSON boolean.
			jsonObject.put("useDefaultLocation", String.valueOf(useDefaultLocation));

			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

			// Post_Stream is given the HTTP method "PUT" explicitly, along with the body and
			// headers.
			responseBean = GlobalFunctions.Post_Stream(jsonObject, headers, "https://api.app-backend.example/user/location/currentLocation", "PUT");
			responseBody = responseBean.getResponse();

			// After a cancel, onCancelled runs instead of onPostExecute, so returning here means
			// the listener is never called.
			if (isCancelled())
				return null;

			if (!GlobalFunctions.isJSONValid(responseBody)) {
				failed = true;
				return null;
			} else {
				// Handling APIs error block
				JSONObject jsonObj = new JSONObject(responseBody);
				apiError = ServerMessage.fromJson(jsonObj);
				// The HTTP status is copied onto the parsed message so isErrorResponse and
				// errorMessageForCode can judge it. A 401 also goes through this path, since there
				// is no separate status check.
				apiError.setStatus(responseBean.getStatus());
				// The server's text is replaced by what errorMessageForCode returns for the HTTP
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

		// The return value is unused; onPostExecute works only from the fields set above.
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
			// Network absence is checked before failed, because failed stays false when the
			// request was skipped.
			if (networkAvailable) {
				if (failed) {
					// The server-derived message is used only when apiError exists, is flagged as
					// an error and has text. For invalid JSON or an exception, the constructor's
					// generic message is sent instead.
					if (apiError != null && AppUtils.isErrorResponse(apiError) && !apiError.getMessage().isEmpty())
						errorMessage = apiError.getMessage();

					listener.onFailure(errorMessage);
				} else { // Request is successful
					listener.onSuccess();
				}
			} else { // Network isn't available
				// Broadcasts the localized check-internet text under the extra "msg_bundle" for
				// any registered receiver to show, then reports the fixed code "no_internet".
				activity.sendBroadcast(new Intent("show_info_msg_broadcast")
						.putExtra("msg_bundle", activity.getString(R.string.check_internet)));
				listener.onFailure("no_internet");
			}
		} catch (Exception ex) {
			// Any exception in the dispatch above, including one thrown by the listener, ends in
			// onFailure with the current errorMessage.
			GlobalFunctions.printException(ex);
			listener.onFailure(errorMessage);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		running = true;

		try {
			// This runs on the UI thread before doInBackground, so the background step sees the
			// value stored here.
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
