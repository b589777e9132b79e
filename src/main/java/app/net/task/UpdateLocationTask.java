/*
 * Sends a position to the server with an authorized PUT and tells an UpdateLocationListener
 * whether the server accepted it. The coordinates are fixed at construction. onPreExecute checks
 * the network, doInBackground builds the body and parses the reply into apiResponse, and
 * onPostExecute picks onSuccess or onError from the failed flag. Success carries no data; only the
 * error path reads the parsed message.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.ServerMessage;
import app.common.AppPreferences;
import app.common.AppUtils;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateLocationTask extends AsyncTask<Object, Object, Object> {

	
	UpdateLocationListener listener;
	ServerMessage apiResponse;
	boolean hasNetwork = false;
	boolean failed = false;
	public boolean running = false;
	String responseBody;
	String errorMessage = "";

	/**
	 * Taken as given, with no range check.
	 */
	double latitude, longitude;

	Activity activity;

	public interface UpdateLocationListener {
		void onSuccess();
		void onError(String errorMsg);
	}

	public UpdateLocationTask(Activity activity, double latitude, double longitude,
			UpdateLocationListener listener) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.activity = activity;
		this.listener = listener;
		errorMessage = activity.getString(R.string.message_error_occured);
	}

	public void detachActivity() {
		this.activity = null;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		if (hasNetwork) {
			try {
				// Double-to-string concatenation makes the body {"location":"33.9,35.5"} for 33.9
				// and 35.5; a whole value such as 34 is sent as "34.0".
				JSONObject jsonObject = new JSONObject();
				// Location is sent as "lat,lng"
				jsonObject.put("location", latitude + "," + longitude);

				HashMap<String, String> mHeaders = new HashMap<String, String>();
				// The stored access token is decrypted before it is placed in the Authorization
				// header.
				mHeaders.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

				HttpResponseBean responseBean = GlobalFunctions.Post_Stream(jsonObject, mHeaders,
						"https://api.backend.example/user/location", "PUT");
				responseBody = responseBean.getResponse();
				// A cancelled task skips parsing, and AsyncTask does not call onPostExecute for
				// it.
				if (!isCancelled()) {
					if (GlobalFunctions.isJSONValid(responseBody)) {
						apiResponse = ServerMessage.fromJson(new JSONObject(responseBody));
						apiResponse.setStatus(responseBean.getStatus());
						apiResponse.setMessage(AppUtils.errorMessageForCode(activity, apiResponse.getStatus()));
						// isErrorResponse alone decides failure for a JSON reply; a reply that is
						// not JSON always fails.
						if (AppUtils.isErrorResponse(apiResponse))
							failed = true;
					} else {
						failed = true;
					}
				}
			}
			catch (Exception ex) {
				GlobalFunctions.printException(ex);
				failed = true;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		running = false;

		try {
			if (hasNetwork) {
				if (failed) {
					// The parsed message wins only for a non-empty error response; otherwise the
					// generic resource text is reported.
					if (apiResponse != null && AppUtils.isErrorResponse(apiResponse) && !apiResponse.getMessage().isEmpty()) {
						errorMessage = apiResponse.getMessage();
					}
					listener.onError(errorMessage);
				} else {
					listener.onSuccess();	
				}
			} else {
				activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
				// The user sees the broadcast text, while the listener gets the code
				// "no_internet".
				listener.onError("no_internet");
			}
		} catch (Exception ex) {
			GlobalFunctions.printException(ex);
			listener.onError(errorMessage);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		running = true;
		try {
			// If the check throws, hasNetwork stays false and the offline branch runs.
			hasNetwork = GlobalFunctions.CheckNetwork(activity);
		} catch (Exception ex) {
			GlobalFunctions.printException(ex);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		running = false;
	}

	@Override
	protected void onCancelled(Object result) {
		super.onCancelled(result);
		running = false;
	}
}
