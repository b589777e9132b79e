/*
 * Sends two boolean subscription settings, age and location, to the server in one authorized PUT.
 * It reports only success, or an error message, through SubscriptionSettingsCallback. Nothing
 * beyond the server envelope is read from the reply. failed and apiResponse, set in
 * doInBackground, decide in onPostExecute which callback runs. There is no separate 401 branch, so
 * an unauthorized reply goes through the same envelope check as any other status.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.ServerMessage;
import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateSubscriptionSettingsTask extends AsyncTask<Object, Object, Object> {

    Activity activity;
    SubscriptionSettingsCallback callback;

    //data
    boolean age;
    boolean location;

    //status flags
    boolean networkAvailable = false;
    boolean failed = false;
    public boolean running = false;

    //response vars
    ServerMessage apiResponse;
    String response;
    String errorMessage = "";

    /******************************************************************************************************
     * Constructors
     ******************************************************************************************************/
    public UpdateSubscriptionSettingsTask(Activity activity, boolean age, boolean location, SubscriptionSettingsCallback callback){
        this.age = age;
        this.location = location;
        this.activity = activity;
        this.callback = callback;

        // Fallback text for every failure without a server message.
        errorMessage = activity.getString(R.string.message_error_occured);
    }


    /******************************************************************************************************
     * Interfaces
     ******************************************************************************************************/
    public interface SubscriptionSettingsCallback {
        void onSuccess();
        void onError(String msg);
    }




    /******************************************************************************************************
     * Methods
     ******************************************************************************************************/
    public void detach(){
        // Releases the activity reference; later reads of activity see null.
        activity = null;
    }


    @Override
    protected Object doInBackground(Object... params) {

        if (networkAvailable) {

            try {

                JSONObject param = new JSONObject();
                param.put("age",age);
                param.put("location",location);

                HashMap<String, String> authorization = new HashMap<String, String>();
                // The Authorization header is the decrypted stored token.
                authorization.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));
                // Sent with the PUT method, carrying the JSON object as the body.
                HttpResponseBean resp = GlobalFunctions.Post_Stream(param, authorization,
                        "https://api.app-backend.example/user/subscription/settings", "PUT");
                response = resp.getResponse();


                // If cancelled, the reply is not examined and no callback runs.
                if (!isCancelled()) {

                    if (GlobalFunctions.isJSONValid(response)) {

                        // Any valid JSON body, whatever its status, is read as an envelope.
                        apiResponse = ServerMessage.fromJson(new JSONObject(response));
                        apiResponse.setStatus(resp.getStatus());
                        // The HTTP status and the app's text for it replace the body's values
                        // before the error check.
                        apiResponse.setMessage(AppUtils.errorMessageForCode(activity,apiResponse.getStatus()));

                        // A non-error envelope leaves failed false, which is all onSuccess needs.
                        if (AppUtils.isErrorResponse(apiResponse)) {
                            failed = true;
                        }

                    } else {
                        // A body that is not valid JSON is a failure with the generic message.
                        failed = true;
                    }

                }


            } catch (Exception e) {
                // Any exception while building, sending or parsing sets failed.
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
                if (apiResponse != null && AppUtils.isErrorResponse(apiResponse)) {
                    // An error envelope with a non-empty message supplies the text; otherwise the
                    // generic message stays.
                    if (!apiResponse.getMessage().isEmpty()) errorMessage = apiResponse.getMessage();
                }
                callback.onError(errorMessage);
            } else {
                // Success carries no data, because the settings sent are not echoed back.
                callback.onSuccess();
            }

        } else {

            // No network: info broadcast, then the fixed code "no_internet".
            activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
            callback.onError("no_internet");
        }

    } catch (Exception e) {
        // If a callback throws, it is logged and onError follows.
        GlobalFunctions.printException(e);
        callback.onError(errorMessage);
    }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.running = true;

        try{
            // Checked before the request; an exception leaves it false.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        }catch (Exception ex){
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);

        this.running = false;

    }

}
