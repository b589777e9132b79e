/*
 * Posts an email address to the password-reset endpoint without authorization and reports success,
 * or an error string, to a ForgotPasswordListener. It follows the usual AsyncTask flow: a network
 * check in onPreExecute, the request and parsing in doInBackground, and listener dispatch in
 * onPostExecute. Unlike the other tasks in this package it keeps no running flag, has no 401
 * branch and sends no broadcast when offline.
 */
package app.net.task;

import android.app.Activity;
import android.os.AsyncTask;

import app.model.ServerMessage;
import app.common.AppUtils;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

public class ForgotPasswordTask extends AsyncTask<Object, Object, Object> {

	
	ForgotPasswordListener listener;
	ServerMessage apiResponse;
	boolean hasNetwork = false;
	boolean failed = false;
	String responseBody;
	String errorMessage = "";
	/**
	 * The constructor always overwrites this default, so a null argument reaches the request as
	 * given.
	 */
	String email = "";

	Activity activity;

	public interface ForgotPasswordListener {
		void onSuccess();
		void onError(String errorMsg);
	}

	public ForgotPasswordTask(Activity activity, String email, ForgotPasswordListener listener) {
		this.activity = activity;
		this.email = email;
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
				jsonObject.put("email", email);

				// No authorization header: the user is not logged in
				HashMap<String, String> mHeaders = new HashMap<String, String>(1);
				
				HttpResponseBean responseBean = GlobalFunctions.Post_Stream(jsonObject, mHeaders,
						"https://api.backend.example/user/password/forget", "POST");
				responseBody = responseBean.getResponse();
				// A cancelled task skips parsing, and AsyncTask does not call onPostExecute for
				// it.
				if (!isCancelled()) {
					if (GlobalFunctions.isJSONValid(responseBody)) {
						apiResponse = ServerMessage.fromJson(new JSONObject(responseBody));
						apiResponse.setStatus(responseBean.getStatus());
						// The status code decides the message text, replacing whatever message the
						// body held.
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
				// Offline is signalled only by the fixed code "no_internet"; no info-message
				// broadcast is sent here.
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
		try {
			// If the check throws, hasNetwork stays false and the listener later receives
			// "no_internet".
			hasNetwork = GlobalFunctions.CheckNetwork(activity);
		} catch (Exception ex) {
			GlobalFunctions.printException(ex);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onCancelled(Object result) {
		super.onCancelled(result);
	}
}
