/*
 * Fetches the user's chat rooms with an authorized GET and delivers them to a
 * LoadChatRoomsListener as a list of ChatRoom objects. The shape of the response body decides the
 * outcome: a JSON array becomes the list, a JSON object is treated as an error report, and
 * anything else fails. onPreExecute, doInBackground and onPostExecute pass the hasNetwork, failed,
 * chatRooms, apiResponse and errorMessage fields along in that order.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.ChatRoom;
import app.model.ServerMessage;
import app.common.AppPreferences;
import app.common.AppUtils;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadChatRoomsTask extends AsyncTask<Object, Object, Object> {
	
	LoadChatRoomsListener listener;

	/**
	 * Stays null unless an array body was parsed. An empty array gives an empty list and still
	 * counts as success.
	 */
	ArrayList<ChatRoom> chatRooms;
	ServerMessage apiResponse;

	public boolean running = false;
	
	boolean hasNetwork = false;
	boolean failed = false;
	
	String responseBody;
	String errorMessage = "";

	Activity activity;

	public interface LoadChatRoomsListener {
		void onSuccess(ArrayList<ChatRoom> chatRooms);
		void onError(String errorMsg);
	}

	public LoadChatRoomsTask(Activity activity, LoadChatRoomsListener listener) {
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
				HashMap<String, String> mHeaders = new HashMap<String, String>(1);
				mHeaders.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

				// This GET call returns a bean carrying both the body and the HTTP status, which
				// the 401 check below needs.
				HttpResponseBean responseBean = GlobalFunctions.Get_Stream("https://api.backend.example/user/chatRooms", mHeaders, true);
				responseBody = responseBean.getResponse();
				if (!isCancelled()) {
					// The status is checked before the body, so an expired token yields
					// "UnAuthorized" whatever the body contains.
					if (responseBean.getStatus() == 401) {
						failed = true;
						errorMessage = "UnAuthorized";
					} else if (GlobalFunctions.isJSONValid(responseBody)) {
						// A JSON array holds the rooms; an object is an error message
						if (GlobalFunctions.isJSONArray(responseBody)) {
							ChatRoom chatRoom;
							chatRooms = new ArrayList<>();
							JSONArray jArray = new JSONArray(responseBody);
							// If an element is not an object, getJSONObject throws; the catch then
							// sets failed, and the partly filled list goes to no listener.
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObject = jArray.getJSONObject(i);
								chatRoom = ChatRoom.fromJson(jObject);
								chatRooms.add(chatRoom);
							}
						} else {
							apiResponse = ServerMessage.fromJson(new JSONObject(responseBody));
							apiResponse.setStatus(responseBean.getStatus());
							apiResponse.setMessage(AppUtils.errorMessageForCode(activity, apiResponse.getStatus()));
							// An object body is always a failure here. onPostExecute uses its
							// message only when isErrorResponse also agrees, and otherwise falls
							// back to the generic text.
							failed = true;
						}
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
					if (apiResponse != null && AppUtils.isErrorResponse(apiResponse) && !apiResponse.getMessage().isEmpty()) {
						errorMessage = apiResponse.getMessage();
					}
					listener.onError(errorMessage);
				} else {
					listener.onSuccess(chatRooms);	
				}
			} else {
				// When offline, the user sees the broadcast text and the listener gets the code
				// "no_internet".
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
