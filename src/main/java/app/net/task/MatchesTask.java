/*
 * Fetches the current user's matches with an authorized GET and hands them to a ResultCallback as
 * a list of User objects. onPreExecute records network availability and sets running.
 * doInBackground sorts the reply into one of four cases: a 401 failure, invalid JSON, a JSON array
 * of users, or a JSON object treated as an API error. onPostExecute turns the resulting fields
 * into a listener call on the UI thread. Each user with at least one image gets that list's first
 * image as its profile.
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
 * Fetch all the current matches of the current user
 */
public class MatchesTask extends AsyncTask<Object, Object, Object> {

	/**
	 * Read by doInBackground to skip the request and by onPostExecute to choose the no-network
	 * branch. It stays false if CheckNetwork throws.
	 */
	boolean networkAvailable = false;
	/**
	 * True after a 401, invalid JSON, any JSON object reply or an exception; only an array reply
	 * leaves it false.
	 */
	boolean failed = false;

	public boolean running = false;
	String errorMessage = "";
	String responseBody;
	/**
	 * Null until a JSON array reply arrives, so it is non-null whenever onSuccess is reached. An
	 * empty array gives an empty list.
	 */
	ArrayList<User> matches;
	ServerMessage apiError;
	ResultCallback listener;
	Activity activity;

	public interface ResultCallback {
		public void onSuccess(ArrayList<User> users);
		public void onFailure(String errorMessage);
	}


	public MatchesTask(Activity activity, ResultCallback listener) {
		this.activity = activity;
		this.listener = listener;
		// Default failure text; the constructor reads a string resource, so activity must be
		// non-null.
		this.errorMessage = activity.getString(R.string.message_error_occured);
	}

	public void detach() {
		activity = null;
	}

	@Override
	protected Object doInBackground(Object... args0) {
		// No request is made without network; onPostExecute then reports "no_internet".
		if (!networkAvailable)
			return null;

		HttpResponseBean responseBean;
		try {
			HashMap<String, String> headers = new HashMap<String, String>(1);
			headers.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));
			
			responseBean = GlobalFunctions.Get_Stream("https://api.app-backend.example/user/matches", headers, true);
			responseBody = responseBean.getResponse();

			// On cancel, onCancelled replaces onPostExecute, so the listener is not called at all.
			if (isCancelled())
				return null;

			// A 401 is caught before any parsing and sets errorMessage to "UnAuthorized". Because
			// apiError stays null, that exact string is what onFailure receives.
			if (responseBean.getStatus() == 401) {
				failed = true;
				errorMessage = "UnAuthorized";
			} else if (!GlobalFunctions.isJSONValid(responseBody)) { // Not valid JSON
				failed = true;
			} else {
				if (GlobalFunctions.isJSONArray(responseBody)) { // JSON Array
					matches = new ArrayList<>();

					JSONArray array = new JSONArray(responseBody);
					for (int i = 0; i < array.length(); i++) {
						User user = User.fromJson(array.getJSONObject(i));
						// The first image becomes the profile; a user with no images keeps
						// whatever profile fromJson gave it.
						if (user.getImages().size() > 0)
							user.setProfile(user.getImages().get(0));
						matches.add(user);
					}
				} else {
					// Handling APIs error block
					JSONObject jsonObj = new JSONObject(responseBody);
					// A JSON object reply always counts as failure here, whatever its status. The
					// message from errorMessageForCode reaches the listener only if
					// isErrorResponse also flags it.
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
				// The generic or "UnAuthorized" text is kept unless apiError is a flagged error
				// with a non-empty message.
				if (apiError != null && AppUtils.isErrorResponse(apiError) && !apiError.getMessage().isEmpty())
					errorMessage = apiError.getMessage();

                listener.onFailure(errorMessage);
			} else { // Request is successful
					listener.onSuccess(matches);
			}
		} else { // Network isn't available
			// Shows the check-internet text through a broadcast, then passes the fixed code
			// "no_internet".
			activity.sendBroadcast(new Intent("show_info_msg_broadcast")
					.putExtra("msg_bundle", activity.getString(R.string.check_internet)));
			listener.onFailure("no_internet");
		}
        } catch (Exception ex) {
            // An exception here, including one from a listener method, is turned into onFailure
            // with the current errorMessage.
            GlobalFunctions.printException(ex);
            listener.onFailure(errorMessage);
        }
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		running = true;

        try {
		// Runs on the UI thread before doInBackground, which relies on this value.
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
