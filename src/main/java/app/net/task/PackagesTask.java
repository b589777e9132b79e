/*
 * Fetches the user's package catalog with an authorized GET and hands it to PackagesCallback on
 * the UI thread. onPreExecute checks the network. doInBackground requests the data and either
 * parses it into packageData or sets failed. onPostExecute turns those fields into an onSuccess or
 * onError call. Failure checks run in a fixed order: first a 401 status, then JSON validity, then
 * the server envelope's error check.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.Catalog;
import app.model.ServerMessage;
import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

public class PackagesTask extends AsyncTask<Object, Object, Object> {

    /**
     * Needed for resources, the access token and the no-network broadcast; detach sets it to null.
     */
    Activity activity;
    PackagesCallback callback;


    //status flags
    boolean networkAvailable = false;
    boolean failed = false;
    public boolean running = false;

    //response vars
    ServerMessage apiResponse;
    /**
     * Filled only from a non-error JSON reply and passed to onSuccess.
     */
    Catalog packageData;
    String response;
    String errorMessage = "";

    /******************************************************************************************************
     * Constructors
     ******************************************************************************************************/
    public PackagesTask(Activity activity, PackagesCallback callback){
        this.activity = activity;
        this.callback = callback;

        // The localized generic error is the fallback for every failure that does not set its own
        // text.
        errorMessage = activity.getString(R.string.message_error_occured);
    }



    /******************************************************************************************************
     * Interfaces
     ******************************************************************************************************/
    public interface PackagesCallback {
        void onSuccess(Catalog packageData);
        void onError(String msg);
    }


    /******************************************************************************************************
     * Methods
     ******************************************************************************************************/
    public void detach(){
        activity = null;
    }


    @Override
    protected Object doInBackground(Object... params) {

        if (networkAvailable) {

            try {

                // Sized for its single Authorization entry, which holds the decrypted stored
                // token.
                HashMap<String, String> authorization = new HashMap<>(1);
                authorization.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

                HttpResponseBean resp = GlobalFunctions.Get_Stream("https://api.app-backend.example/user/packages", authorization, true);
                response = resp.getResponse();



                // A cancelled task skips parsing; onPostExecute is then not called, so no callback
                // fires.
                if (!isCancelled()) {

                    // 401 is handled before parsing, leaving apiResponse null so "UnAuthorized" is
                    // what onError receives.
                    if (resp.getStatus()==401) {

                        failed = true;
                        errorMessage = "UnAuthorized";

                    }
                    else if (GlobalFunctions.isJSONValid(response)) {

                        JSONObject jsonResponse = new JSONObject(response);
                        apiResponse = ServerMessage.fromJson(jsonResponse);
                        // The HTTP status overrides the body's status, and the message is replaced
                        // by the app's text for that code before the error check.
                        apiResponse.setStatus(resp.getStatus());
                        apiResponse.setMessage(AppUtils.errorMessageForCode(activity, apiResponse.getStatus()));

                        if (AppUtils.isErrorResponse(apiResponse)) {
                            failed = true;
                        } else {
                            // Catalog parses the same top-level object the envelope came from.
                            packageData = Catalog.fromJson(jsonResponse);
                        }

                    } else {
                        // Invalid JSON counts as failure with the generic message.
                        failed = true;
                    }
                }


            } catch (Exception e) {
                // Any exception during the request or parsing sets failed instead of ending the
                // worker thread.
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
                        // The server's mapped message wins only for an error envelope with
                        // non-empty text.
                        if (!apiResponse.getMessage().isEmpty()) errorMessage = apiResponse.getMessage();
                    }
                    callback.onError(errorMessage);
                } else {
                    callback.onSuccess(packageData);
                }

            } else {

                // No network: broadcast an info message for the UI, and give the callback the
                // fixed code "no_internet".
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
                callback.onError("no_internet");
            }

        } catch (Exception e) {
            // A throwing callback is logged and followed by onError with the current message.
            GlobalFunctions.printException(e);
            callback.onError(errorMessage);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.running = true;

        try{
            // Evaluated on the UI thread before the background step; an exception leaves it false.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        }catch (Exception ex){
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);

        // Keeps running in step with the no-argument cancel hook.
        this.running = false;
    }
}
