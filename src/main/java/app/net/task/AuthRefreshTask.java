/*
 * Sends a refresh_token grant with the stored refresh and socket tokens in the background, then
 * reports to a RefreshListener on the main thread. onPreExecute marks the task running and checks
 * the network. doInBackground posts the tokens with an Authorization header and parses the reply
 * into a ServerMessage and, on success, a User. onPostExecute reads hasError, serverMessage and
 * profile, which were written in the background, to choose between onProfileLoaded and onError.
 */
package app.net.task;

import android.app.Activity;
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

public class AuthRefreshTask extends AsyncTask<Object, Object, Object> {

	/**
	 * Default failure text from the constructor. It is replaced only by a non-empty server message
	 * on an error response.
	 */
	String errorMessage = "";
	String responseBody;
	boolean hasNetwork = false;
	boolean hasError = false;
	/**
	 * Public flag, true from onPreExecute until the task finishes or is cancelled.
	 */
	public boolean running = false;

    User profile;
    ServerMessage serverMessage;

    Activity activity;
    RefreshListener listener;

	public AuthRefreshTask(Activity activity, RefreshListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The activity must be non-null here, since the default error text is read from it.
        this.errorMessage = activity.getString(R.string.message_error_occured);
	}

    /**
     * Drops the activity reference; the listener is kept and still called.
     */
    public void detach() {
        this.activity = null;
    }

	@Override
	protected Object doInBackground(Object... params) {
		// hasNetwork was set in onPreExecute. Without it no request is made, and onPostExecute
		// reports no_internet.
		if (hasNetwork) {
			try {
                HashMap<String, String> data = new HashMap<>(3);

                data.put("grant_type", "refresh_token");
                data.put("refresh_token", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getRefreshToken()));
                data.put("socket_token", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getSocketToken()));

                HashMap<String, String> headers = new HashMap<>(1);
                headers.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getRefreshTokenHeader()));

                String serverUrl = "https://api.chat-backend.example/user/authenticate";

                HttpResponseBean responseBean = GlobalFunctions.Post_StreamX_WWW(data, headers, serverUrl);
				responseBody = responseBean.getResponse();

				// A reply that arrives after cancel is ignored. AsyncTask then calls onCancelled
				// instead of onPostExecute, so the listener hears nothing.
				if (!isCancelled()) {
                    if (GlobalFunctions.isJSONValid(responseBody)) {
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        serverMessage = ServerMessage.fromJson(jsonResponse);
                        serverMessage.setStatus(responseBean.getStatus());
                        // The body's message is replaced by text chosen from the HTTP status.
                        serverMessage.setMessage(AppUtils.errorMessageForCode(activity , serverMessage.getStatus()));

                        if (AppUtils.isErrorResponse(serverMessage)) {
                            hasError = true;
                        } else {
                            // The same JSON that passed the error check is parsed as the user.
                            profile = User.fromJson(jsonResponse);
                        }
                    } else {
                        hasError = true;
                    }
				}
			} catch (Exception e) {
				GlobalFunctions.printException(e);
				hasError = true;
			}
		}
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
		try {
			running = false;
			if (hasNetwork) {
				if (hasError) {
					// serverMessage is null when the body was not valid JSON or an exception came
					// first; then the default text is reported.
					if (serverMessage != null) {
						if (AppUtils.isErrorResponse(serverMessage)) {
							if (!serverMessage.getMessage().isEmpty()) {
								errorMessage = serverMessage.getMessage();
							}
						}
					}

                    listener.onError(errorMessage);
                } else {
                    listener.onProfileLoaded(profile);
                }
			} else {
                listener.onError("no_internet");
			}
		} catch (Exception e) {
			GlobalFunctions.printException(e);
            listener.onError(errorMessage);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		running = true;
		try {
			hasNetwork = GlobalFunctions.CheckNetwork(activity);
		} catch (Exception e) {
			GlobalFunctions.printException(e);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		super.onCancelled(result);
		running = false;
	}

    public interface RefreshListener {
        void onProfileLoaded(User profile);

        void onError(String errorMessage);
    }
}
