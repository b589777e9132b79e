/*
 * Sends a partial profile update with an authorized PUT and, on success, passes the User parsed
 * from the server's reply to an UpdateProfileListener. The constructor only stores the candidate
 * values. doInBackground builds a JSON body from those that pass their presence checks, sends it,
 * and reads the same reply twice: once as a ServerMessage to judge success, then as a User.
 * onPostExecute chooses the listener call from the failed and hasNetwork flags set earlier.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.ServerMessage;
import app.model.User;
import app.common.AppPreferences;
import app.common.AppUtils;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateProfileTask extends AsyncTask<Object, Object, Object> {

	
	UpdateProfileListener listener;
	ServerMessage apiResponse;
	/**
	 * Set only when the reply is JSON and not an error response; onSuccess passes it on.
	 */
	User userProfile;
	boolean hasNetwork = false;
	boolean failed = false;
	public boolean running = false;
	String responseBody;
	String errorMessage = "";
	String firstName;
	String lastName;
	String dateOfBirth;
	String nationality;
	String gender;
	String about;
	String gigyaId;

	Activity activity;

	public interface UpdateProfileListener {
		void onSuccess(User userProfile);
		void onError(String errorMsg);
	}

	public UpdateProfileTask(Activity activity, String  firstName, String  lastName, String  dateOfBirth,
			String nationality, String gender, String  about, String gigyaId, UpdateProfileListener listener) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.dateOfBirth = dateOfBirth;
		this.nationality = nationality;
		this.gender = gender;
		this.about = about;
		this.gigyaId = gigyaId;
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

				// Only send the fields that were provided
				if (firstName != null && !firstName.isEmpty()) {
					jsonObject.put("firstName", firstName);
				}
				// lastName and about are sent whenever they are non-null, even as "", so they can
				// be cleared; the other fields drop out when empty. For example, lastName "" gives
				// "lastName":"", while firstName "" leaves its key out.
				if (lastName != null) {
					jsonObject.put("lastName", lastName);
				}
				if (dateOfBirth != null && !dateOfBirth.isEmpty()) {
					jsonObject.put("dateOfBirth", dateOfBirth);
				}
				if (nationality != null && !nationality.isEmpty()) {
					jsonObject.put("nationality", nationality);
				}
				if (gender != null && !gender.isEmpty()) {
					jsonObject.put("gender", gender);
				}
				if (about != null) {
					jsonObject.put("about", about);
				}
				if (gigyaId != null && !gigyaId.isEmpty()) {
					// The body key is "gigyaID", spelled differently from the field.
					jsonObject.put("gigyaID", gigyaId);
				}

				HashMap<String, String> mHeaders = new HashMap<String, String>();
				// The stored access token is decrypted before it is placed in the Authorization
				// header.
				mHeaders.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

				HttpResponseBean responseBean = GlobalFunctions.Post_Stream(jsonObject, mHeaders,
						"https://api.backend.example/user", "PUT");
				responseBody = responseBean.getResponse();
				if (!isCancelled()) {
					if (GlobalFunctions.isJSONValid(responseBody)) {
							JSONObject jObject = new JSONObject(responseBody);
							apiResponse = ServerMessage.fromJson(jObject);
							apiResponse.setStatus(responseBean.getStatus());
							apiResponse.setMessage(AppUtils.errorMessageForCode(activity, apiResponse.getStatus()));
							// A success reply is parsed again as a User. If that parse throws, the
							// catch sets failed and the listener gets onError instead.
							if (AppUtils.isErrorResponse(apiResponse))
								failed = true;
							else
								userProfile = User.fromJson(jObject);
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
					listener.onSuccess(userProfile);	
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
