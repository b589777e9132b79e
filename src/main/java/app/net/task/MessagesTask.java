/*
 * Fetches the user's chat messages with an authorized GET request in the background and returns
 * them as one flat list of ChatMessage through MessagesCallback. The server reply is an array of
 * groups. Each group has an "_id", used as the room name, and a "messages" array; doInBackground
 * flattens the groups and tags each message with its group's room name. onPreExecute sets loading
 * and records network availability. onPostExecute reads failed, error, errorMessage and messages
 * to pick onSuccess or onFailure. Cancelled tasks end in the onCancelled methods without a
 * callback.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ChatMessage;
import app.model.ServerMessage;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesTask extends AsyncTask<Object, Object, Object> {

    /**
     * Recorded in onPreExecute. When it is false, no request is sent and onPostExecute reports
     * "no_internet".
     */
    boolean networkAvailable = false;
    boolean failed = false;
    /**
     * True from onPreExecute until onPostExecute or cancellation.
     */
    public boolean loading = false;
    Activity activity;
    String responseBody;
    String errorMessage = "";
    /**
     * Null unless a JSON array was received. An empty array, or one whose groups are all skipped,
     * gives an empty list.
     */
    ArrayList<ChatMessage> messages;
    /**
     * Set only when the reply is a JSON object, which is always treated as a failure.
     */
    ServerMessage error;

    MessagesCallback callback;

    public interface MessagesCallback {
        void onSuccess(ArrayList<ChatMessage> messages);

        void onFailure(String msg);
    }


    public MessagesTask(Activity activity, MessagesCallback callback) {
        super();
        this.activity = activity;
        this.callback = callback;
        this.errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detach() {
        activity = null;
    }

    /**
     * *
     * First method called. Checks the network before running in background
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loading = true;
        try {
            // If this throws, networkAvailable stays false and the task takes the offline path.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * *
     * Called to run in background without freezing the UI
     */
    @Override
    protected Object doInBackground(Object... args) {

        if (!networkAvailable) {
            return null;
        }

        try {

            HashMap<String, String> headers = new HashMap<>(1);
            // The stored access token is decrypted and sent as the Authorization header.
            headers.put(
                    "Authorization",
                    GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken())
            );

            HttpResponseBean bean = GlobalFunctions.Get_Stream("https://api.backend.example/user/messages", headers, true);
            responseBody = bean.getResponse();

            // When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no callback
            // fires.
            if (isCancelled()) {
                return null;
            }

            // A 401 leaves error null, so onFailure receives "UnAuthorized".
            if (bean.getStatus() == 401) { // UnAuthorized
                failed = true;
                errorMessage = "UnAuthorized";
            } else if (GlobalFunctions.isJSONValid(responseBody)) {

                // An array is the only success shape: its elements are room groups, not single
                // messages.
                if (GlobalFunctions.isJSONArray(responseBody)) {//returned messages

                    messages = new ArrayList<>();
                    JSONArray messagesArray = new JSONArray(responseBody);

                    for (int i = 0; i < messagesArray.length(); i++) {

                        JSONObject messageObject = messagesArray.getJSONObject(i);

                        // A group with a missing or null "_id" is skipped entirely, messages
                        // included.
                        if (!messageObject.has("_id") || messageObject.isNull("_id"))
                            continue;

                        String roomName = messageObject.getString("_id");

                        // A group without a usable "messages" array is skipped as well, after its
                        // room name has been read.
                        if (!messageObject.has("messages") || messageObject.isNull("messages"))
                            continue;

                        JSONArray messagesList = messageObject.getJSONArray("messages");

                        // Groups keep array order, and messages keep server order within each
                        // group. For example,
                        // [{"_id":"r1","messages":[a,b]},{"_id":null},{"_id":"r2","messages":[c]}]
                        // yields a and b tagged r1, then c tagged r2.
                        for (int j = 0; j < messagesList.length(); j++) {

                            // An element that is not a JSON object throws. The whole load then
                            // fails instead of skipping that one message.
                            ChatMessage chatMessage = ChatMessage.fromJson(messagesList.getJSONObject(j));
                            chatMessage.setRoomName(roomName);

                            messages.add(chatMessage);
                        }
                    }


                } else {//returned server message

                    // A JSON object is always a failure. The ServerMessage only supplies the text
                    // onPostExecute may show.
                    error = ServerMessage.fromJson(new JSONObject(responseBody));
                    error.setStatus(bean.getStatus());
                    error.setMessage(AppUtils.errorMessageForCode(activity, error.getStatus()));

                    failed = true;
                    // Returning here has the same effect as falling through to the final return.
                    return null;
                }


            } else {
                failed = true;
                return null;
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
            failed = true;
        }
        return null;
    }

    @Override
    protected void onCancelled(Object result) {
        // The base onCancelled(Object) calls onCancelled(), so loading is reset on either path.
        super.onCancelled(result);
        loading = false;
    }

    /**
     * *
     * Called after doInBackground finish execution without being cancelled
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        loading = false;
        try {

            if (networkAvailable) {

                if (failed) {

                    // The default message is replaced only when the parsed error is flagged and
                    // its message is non-empty.
                    if (error != null && AppUtils.isErrorResponse(error) && !error.getMessage().isEmpty())
                        errorMessage = error.getMessage();
                    callback.onFailure(errorMessage);

                } else {
                    callback.onSuccess(messages);
                }
            } else {
                // Offline: a broadcast carries the check-internet string for display, while
                // onFailure gets the fixed token "no_internet".
                activity.sendBroadcast(
                        new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle",
                                activity.getString(R.string.check_internet)
                        )
                );
                callback.onFailure("no_internet");
            }
        } catch (Exception e) {
            // If the broadcast or a callback throws, onFailure is still called with errorMessage.
            GlobalFunctions.printException(e);
            callback.onFailure(errorMessage);
        }
    }

    /**
     * *
     * Called after cancel() is called.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        loading = false;
    }

}
