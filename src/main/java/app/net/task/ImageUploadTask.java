/*
 * Uploads a set of indexed images for the signed-in user with one authorized PUT request, then
 * reports the parsed user back through ImageUploadCallback. onPreExecute records network
 * availability on the UI thread. doInBackground builds the JSON body, sends it and parses the
 * reply into fields. onPostExecute reads those fields to pick a callback. The fields failed,
 * apiResponse, uploadResult and errorMessage carry state from the worker thread to the UI thread,
 * so the three steps must run in AsyncTask's normal order.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.IndexedImage;
import app.model.ServerMessage;
import app.model.User;
import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUploadTask extends AsyncTask<Object, Object, Object> {

    /**
     * Used for string resources, the stored access token, the network check and the no-network
     * broadcast; detach sets it to null.
     */
    Activity activity;
    /**
     * Each IndexedImage's index becomes the image "index" and its source the image value.
     */
    ArrayList<IndexedImage> images;
    /**
     * Sent as the request's "action" value and also chooses the per-image key used in the body.
     */
    String action;
    ImageUploadCallback callback;

    //status flags
    boolean networkAvailable = false;
    boolean failed = false;
    /**
     * True from onPreExecute until the task finishes or is cancelled, so callers can poll it to
     * see whether an upload is in flight.
     */
    public boolean running = false;

    //response vars
    ServerMessage apiResponse;
    String response;
    /**
     * Replaced in the constructor by the localized generic error, and later possibly by
     * "UnAuthorized" or the server's mapped message.
     */
    String errorMessage = "";

    /**
     * Set only from a JSON reply that is not an error; onSuccess receives it.
     */
    User uploadResult;

    /******************************************************************************************************
     * Constructors
     ******************************************************************************************************/
    public ImageUploadTask(Activity activity, ArrayList<IndexedImage> images, String action, ImageUploadCallback callback){
        this.images = images;
        this.action = action;
        this.activity = activity;
        this.callback = callback;

        // The activity must be non-null here, because the default message is read from its
        // resources at construction time.
        errorMessage = activity.getString(R.string.message_error_occured);
    }



    /******************************************************************************************************
     * Interfaces
     ******************************************************************************************************/
    public interface ImageUploadCallback {
        void onSuccess(User user);
        void onError(String msg);
    }


    /******************************************************************************************************
     * Methods
     ******************************************************************************************************/
    public void detach(){
        // Clears the activity reference so the task stops holding it; any later step that reads
        // activity gets null.
        activity = null;
    }


    @Override
    protected Object doInBackground(Object... params) {

        // networkAvailable was set in onPreExecute; when it is false nothing is sent, and
        // onPostExecute reports no_internet instead.
        if (networkAvailable) {

            try {

                // For action "update" and one image at index 2 the body is
                // {"action":"update","images":[{"index":2,"data":<source>}]}.
                JSONObject param = new JSONObject();
                param.put("action", action);
                JSONArray array = new JSONArray();

                // "update" sends image data, any other action sends an image reference
                String jsonKey = action.equals("update") ? "data" : "image";

                for(IndexedImage item : images){
                    JSONObject image = new JSONObject();
                    image.put("index", item.getIndex());
                    image.put(jsonKey, item.getSource());
                    array.put(image);
                }

                param.put("images", array);

                HashMap<String, String> authorization = new HashMap<>();
                // The stored token is decrypted first and then sent as the raw Authorization
                // header value.
                authorization.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));
                HttpResponseBean resp = GlobalFunctions.Post_Stream(param, authorization, "https://api.app-backend.example/user/image", "PUT");
                response = resp.getResponse();

                // After cancel the reply is ignored, and AsyncTask calls onCancelled instead of
                // onPostExecute, so neither callback runs.
                if (!isCancelled()) {

                    // 401 is tested before any parsing, so apiResponse stays null and
                    // "UnAuthorized" reaches onError unchanged.
                    if (resp.getStatus()==401) {

                        failed = true;
                        errorMessage = "UnAuthorized";

                    } else if (GlobalFunctions.isJSONValid(response)) {

                        JSONObject jsonResponse = new JSONObject(response);
                        apiResponse = ServerMessage.fromJson(jsonResponse);
                        // The HTTP status replaces whatever status the body held, and the message
                        // becomes the app's text for that status, so the error check below sees
                        // the HTTP code.
                        apiResponse.setStatus(resp.getStatus());
                        apiResponse.setMessage(AppUtils.errorMessageForCode(activity, apiResponse.getStatus()));
                        if (AppUtils.isErrorResponse(apiResponse)) {
                            failed = true;
                        } else {
                            // The user is read from the same top-level object that the envelope
                            // was read from.
                            uploadResult = User.fromJson(jsonResponse);
                        }

                    } else {
                        // A body that is not valid JSON fails with the generic message.
                        failed = true;
                    }

                }


            } catch (Exception e) {
                // Any exception, from building the body to parsing the user, marks the task failed
                // instead of escaping the worker thread.
                GlobalFunctions.printException(e);
                failed = true;
            }

        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.running = false;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        this.running = false;

        try {

        if (networkAvailable) {

            if (failed) {
                // Only an error envelope with a non-empty message replaces the current text;
                // otherwise the generic or "UnAuthorized" text is kept.
                if (apiResponse != null && AppUtils.isErrorResponse(apiResponse)) {
                    if (!apiResponse.getMessage().isEmpty()) errorMessage = apiResponse.getMessage();
                }
                callback.onError(errorMessage);
            } else {
                callback.onSuccess(uploadResult);
            }

        } else {

            // With no network the user sees a broadcast info message, and the callback gets the
            // fixed code "no_internet" rather than localized text.
            activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
            callback.onError("no_internet");
        }

    } catch (Exception e) {
        // If a callback throws, the exception is logged and onError follows with the current
        // message, so an onSuccess that throws is followed by onError.
        GlobalFunctions.printException(e);
        callback.onError(errorMessage);
    }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.running = true;

        try{
            // Runs before doInBackground; if the check throws, networkAvailable stays false and
            // the task takes the no-network path.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        }catch (Exception ex){
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onCancelled(Object o) {
        // Ends with running false, the same as the no-argument overload.
        super.onCancelled(o);
        this.running = false;
    }

}
