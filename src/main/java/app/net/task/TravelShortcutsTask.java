/*
 * Fetches the current user's travel shortcuts with an authorized GET and returns them as a list of
 * Place objects. onPreExecute sets running and stores network availability. doInBackground checks
 * the status first, treating 401 as failure and 204 as an empty result, then parses the body as an
 * array of places or as an API error object. onPostExecute reads the stored fields on the UI
 * thread and calls the ResultCallback.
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
import app.model.Place;
import app.model.ServerMessage;

/**
 * Fetch the travel shortcuts of the current user
 */
public class TravelShortcutsTask extends AsyncTask<Object, Object, Object> {

	/**
	 * Stays false if CheckNetwork throws, which sends the task straight to the no-network report.
	 */
	boolean networkAvailable = false;
	/**
	 * Left false by both a 204 and an array reply; any other outcome of doInBackground sets it.
	 */
	boolean failed = false;

	public boolean running = false;
	String errorMessage = "";
	String responseBody;
	ServerMessage apiError;
	/**
	 * Non-null on every success path: empty for a 204, filled for an array reply.
	 */
	ArrayList<Place> travelShortcuts;
	ResultCallback listener;
	Activity activity;

	public interface ResultCallback {
		public void onSuccess(ArrayList<Place> travelShortcuts);
		public void onFailure(String errorMessage);
	}


	public TravelShortcutsTask(Activity activity, ResultCallback listener) {
		this.activity = activity;
		this.listener = listener;
		// Localized generic failure text, read from the activity at construction.
		this.errorMessage = activity.getString(R.string.message_error_occured);
	}

	public void detach() {
		activity = null;
	}

	@Override
	protected Object doInBackground(Object... args0) {
		// Skips the request entirely; onPostExecute reports "no_internet" instead.
		if (!networkAvailable)
			return null;

		HttpResponseBean responseBean;
		try {
			HashMap<String, String> headers = new HashMap<String, String>(1);
			headers.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

			responseBean = GlobalFunctions.Get_Stream("https://api.app-backend.example/user/location/travel/shortcuts", headers, true);
			responseBody = responseBean.getResponse();

			// A cancelled task gets onCancelled rather than onPostExecute, so no callback follows.
			if (isCancelled())
				return null;

			// The status checks come before any parsing. With a 401, errorMessage becomes
			// "UnAuthorized", and that string reaches onFailure because apiError stays null.
			if (responseBean.getStatus() == 401) {
				failed = true;
				errorMessage = "UnAuthorized";
			} else if (responseBean.getStatus() == 204) {
				travelShortcuts = new ArrayList<>();
			} else {
				if (!GlobalFunctions.isJSONValid(responseBody)) { // Not valid JSON
					failed = true;
				} else if (GlobalFunctions.isJSONArray(responseBody)) { // JSON Array
					travelShortcuts = new ArrayList<>();

					JSONArray array = new JSONArray(responseBody);
					for (int i = 0; i < array.length(); i++)
						travelShortcuts.add(Place.fromJson(array.getJSONObject(i)));
				} else {
					// Handling APIs error block
					JSONObject jsonObj = new JSONObject(responseBody);
					// A JSON object reply always fails here; its status picks the replacement
					// message through errorMessageForCode.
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
				// The server-derived message replaces the default only for a flagged error with
				// non-empty text.
				if (apiError != null && AppUtils.isErrorResponse(apiError) && !apiError.getMessage().isEmpty())
					errorMessage = apiError.getMessage();

                listener.onFailure(errorMessage);
			} else { // Request is successful
					listener.onSuccess(travelShortcuts);
			}
		} else { // Network isn't available
			// Broadcasts the check-internet text for display, then reports "no_internet".
			activity.sendBroadcast(new Intent("show_info_msg_broadcast")
					.putExtra("msg_bundle", activity.getString(R.string.check_internet)));
			listener.onFailure("no_internet");
		}
        } catch (Exception ex) {
            // An exception thrown during dispatch, including from the listener, falls back to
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
		// Must run before doInBackground, which reads this value on the worker thread.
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
