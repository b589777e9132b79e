/*
 * Sends a player id and this device's identifier to the server with an HTTP PUT, and tells a
 * NotificationListener whether it worked. The context is held in an AtomicReference, which detach
 * sets to null; every later use reads it through get. onPreExecute checks the network,
 * doInBackground sends the request, and onPostExecute reports success or an error message.
 */
package app.net.task;

import android.content.Context;
import android.os.AsyncTask;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ServerMessage;

public class NotificationUpdateTask extends AsyncTask<Object, Object, Object> {

	String errorMessage = "";
	String responseBody;
	boolean hasNetwork = false;
	boolean hasError = false;
	public boolean running = false;
    final AtomicReference<Context> contextHolder = new AtomicReference<>();

    String playerId;

    ServerMessage serverMessage;

    NotificationListener listener;

	public NotificationUpdateTask(Context context, String playerId, NotificationListener listener) {
        this.playerId = playerId;
        this.contextHolder.set(context);
        this.listener = listener;
		this.errorMessage = context.getString(R.string.message_error_occured);
	}

    public void detach() {
        this.contextHolder.set(null);
    }

	@Override
	protected Object doInBackground(Object... params) {
		if (hasNetwork) {
			try {

               JSONObject jsonObject = new JSONObject();
                jsonObject.put("player_id", playerId);
                // device_id comes from GlobalFunctions.getUniquePhoneIdentity, not from the
                // caller.
                jsonObject.put("device_id", GlobalFunctions.getUniquePhoneIdentity());

                HashMap<String, String> headers = new HashMap<>();
                // The stored access token is passed through decryptData before use as the header
                // value.
                headers.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(contextHolder.get()).getAccessToken()));

                String serverUrl = "https://api.chat-backend.example/user/notification";

                HttpResponseBean responseBean = GlobalFunctions.Post_Stream(jsonObject, headers, serverUrl, "PUT");
				responseBody = responseBean.getResponse();

				if (!isCancelled()) {
                    // Success is judged by status alone: 200 to 399 counts as success whatever the
                    // body says. So 204 with an empty body succeeds while 404 fails.
                    if (responseBean.getStatus() < 200 || responseBean.getStatus() >= 400) {
                        hasError = true;

                        // On failure the body is parsed only when it is valid JSON. Otherwise
                        // serverMessage stays null and the default text is reported.
                        if (GlobalFunctions.isJSONValid(responseBody)) {
                            serverMessage = ServerMessage.fromJson(new JSONObject(responseBody));

                            serverMessage.setStatus(responseBean.getStatus());
                            // The server's own message is replaced by text chosen for the status
                            // code.
                            serverMessage.setMessage(AppUtils.errorMessageForCode(contextHolder.get() , serverMessage.getStatus()));
                        }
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
		// running is cleared before the listener runs, so a listener that checks it sees the task
		// as finished.
		running = false;
		try {
			if (hasNetwork) {
				if (hasError) {
					if (serverMessage != null) {
						if (AppUtils.isErrorResponse(serverMessage)) {
							if (!serverMessage.getMessage().isEmpty()) {
								errorMessage = serverMessage.getMessage();
							}
						}
					}

                    listener.onError(errorMessage);
                } else {
                    listener.onSuccess();
                }
			} else {
                // The literal no_internet is passed instead of a localized message.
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
			hasNetwork = GlobalFunctions.CheckNetwork(contextHolder.get());
		} catch (Exception e) {
			GlobalFunctions.printException(e);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		super.onCancelled(result);
		running = false;
	}

    public interface NotificationListener {
        void onSuccess();

        void onError(String errorMessage);
    }
}
