/*
 * Sends an authorized DELETE request that names one image, then reports the outcome to a
 * DeleteImageListener on the UI thread. onPreExecute marks the task running and records whether a
 * network is available. doInBackground performs the request only when a network was found, and it
 * sets failed or apiResponse. onPostExecute turns those fields into a listener call. A cancelled
 * task gets onCancelled instead of onPostExecute, so its listener is not called.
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

public class DeleteImageTask extends AsyncTask<Object, Object, Object> {

	
	DeleteImageListener listener;
	ServerMessage apiResponse;
	boolean hasNetwork = false;
	/**
	 * Set only on a failure path inside doInBackground; it stays false when there is no network,
	 * because that case is handled through hasNetwork instead.
	 */
	boolean failed = false;
	public boolean running = false;
	String responseBody;
	/**
	 * Starts as the generic resource text from the constructor, is replaced by "UnAuthorized" on a
	 * 401, and may be replaced by the server-derived message in onPostExecute.
	 */
	String errorMessage = "";

	String image;

	Activity activity;

	public interface DeleteImageListener {
		void onSuccess();

		void onError(String errorMsg);
	}

	public DeleteImageTask(Activity activity,String image, DeleteImageListener listener) {
		this.image = image;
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
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("image", image);

				HashMap<String, String> mHeaders = new HashMap<String, String>(1);
				// The stored access token is decrypted before it is placed in the Authorization
				// header.
				mHeaders.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

				HttpResponseBean responseBean = GlobalFunctions.Post_Stream(jsonObject, mHeaders,
						"https://api.backend.example/user/image", "DELETE");
				responseBody = responseBean.getResponse();
				// After a cancel the response is dropped unparsed and failed stays false.
				if (!isCancelled()) {
					// An expired or invalid token is reported as a plain failure
					if (responseBean.getStatus() == 401) {
						failed = true;
						errorMessage = "UnAuthorized";
					} else if (GlobalFunctions.isJSONValid(responseBody)) {
						apiResponse = ServerMessage.fromJson(new JSONObject(responseBody));
						apiResponse.setStatus(responseBean.getStatus());
						// The message is overwritten with local text chosen from the HTTP status,
						// so the listener never sees a message the body itself carried.
						apiResponse.setMessage(AppUtils.errorMessageForCode(activity, apiResponse.getStatus()));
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
					// Server-derived text is used only when a reply was parsed, counts as an error
					// and has a non-empty message; otherwise the 401 text or the generic default
					// is passed on.
					if (apiResponse != null && AppUtils.isErrorResponse(apiResponse) && !apiResponse.getMessage().isEmpty()) {
						errorMessage = apiResponse.getMessage();
					}
					listener.onError(errorMessage);
				} else {
					listener.onSuccess();	
				}
			} else {
				// When offline, the user is told through a broadcast, and the listener gets the
				// fixed code "no_internet" rather than readable text.
				activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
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
			// Runs on the UI thread before the request. If the check throws, hasNetwork stays
			// false and the task ends through the no-internet branch.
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
