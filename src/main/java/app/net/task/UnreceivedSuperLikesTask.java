/*
 * Fetches super likes the current user has not yet received, using an authorized GET, and returns
 * them as User objects. onPreExecute stores network availability and sets running. doInBackground
 * fails on a 401, then reads the body as either an array of users or an API error object.
 * onPostExecute reads those fields on the UI thread and calls the ResultCallback. Unlike the match
 * lists, users are added exactly as User.fromJson builds them.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ServerMessage;
import app.model.User;

/**
 * Fetch the superLikes that wasn't received yet
 */
public class UnreceivedSuperLikesTask extends AsyncTask<Object, Object, Object> {

	/**
	 * If CheckNetwork throws, this stays false and the task reports "no_internet" without trying
	 * the request.
	 */
	boolean networkAvailable = false;
	/**
	 * True for a 401, invalid JSON, an object reply or an exception; only an array reply leaves it
	 * false.
	 */
	boolean failed = false;

	public boolean running = false;
	String errorMessage = "";
	String responseBody;
	/**
	 * Non-null only after an array reply, which is the only success path; an empty array gives an
	 * empty list.
	 */
	ArrayList<User> superLikes;
	ServerMessage apiError;
	ResultCallback listener;
	Activity activity;

	public interface ResultCallback {
		public void onSuccess(ArrayList<User> users);
		public void onFailure(String errorMessage);
	}


	public UnreceivedSuperLikesTask(Activity activity, ResultCallback listener) {
		this.activity = activity;
		this.listener = listener;
		// Generic localized failure text, read through the activity during construction.
		this.errorMessage = activity.getString(R.string.message_error_occured);
	}

	public void detach() {
		activity = null;
	}

	@Override
	protected Object doInBackground(Object... args0) {
		// With no network the request is skipped, and onPostExecute takes the no-network branch.
		if (!networkAvailable)
			return null;

		HttpResponseBean responseBean;
		try {
			HashMap<String, String> headers = new HashMap<String, String>(1);
			headers.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));
			
			responseBean = GlobalFunctions.Get_Stream("https://api.app-backend.example/user/superLikes/unreceived", headers, true);
			responseBody = responseBean.getResponse();

			// Cancellation means onCancelled runs in place of onPostExecute, so no result is
			// reported.
			if (isCancelled())
				return null;
			
			// A 401 is handled before parsing. onFailure gets "UnAuthorized" because no apiError
			// exists in this path.
			if (responseBean.getStatus() == 401) {
				failed = true;
				errorMessage = "UnAuthorized";
			} else {
				if (!GlobalFunctions.isJSONValid(responseBody)) { // Not valid JSON
					failed = true;
				} else if (GlobalFunctions.isJSONArray(responseBody)) { // JSON Array
					superLikes = new ArrayList<>();

					JSONArray array = new JSONArray(responseBody);
					for (int i = 0; i < array.length(); i++)
						superLikes.add(User.fromJson(array.getJSONObject(i)));
				} else {
					// Handling APIs error block
					JSONObject jsonObj = new JSONObject(responseBody);
					// An object reply always fails; its HTTP status chooses the message through
					// errorMessageForCode.
					apiError = ServerMessage.fromJson(jsonObj);
					apiError.setStatus(responseBean.getStatus());
					apiError.setMessage(AppUtils.errorMessageForCode(activity, apiError.getStatus()));
					failed = true;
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
				// The apiError message is preferred only for a flagged error with non-empty text.
				if (apiError != null && AppUtils.isErrorResponse(apiError) && !apiError.getMessage().isEmpty())
					errorMessage = apiError.getMessage();

                listener.onFailure(errorMessage);
			} else { // Request is successful
					listener.onSuccess(superLikes);
			}
		} else { // Network isn't available
			// Shows the check-internet text through a broadcast, then calls onFailure with
			// "no_internet".
			activity.sendBroadcast(new Intent("show_info_msg_broadcast")
					.putExtra("msg_bundle", activity.getString(R.string.check_internet)));
			listener.onFailure("no_internet");
		}
        } catch (Exception ex) {
            // If dispatch throws, including inside the listener, onFailure gets the current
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
		// Evaluated before doInBackground runs, so the worker thread sees this result.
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
