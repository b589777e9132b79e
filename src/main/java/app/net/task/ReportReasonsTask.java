/*
 * Downloads two lists of reasons, one for reporting and one for unmatching, with one authorized
 * GET, and returns both through ReportReasonsCallback. doInBackground checks the HTTP status and
 * reads the server envelope. It then fills reportReasons from the "report" array and
 * unmatchReasons from the "unmatch" array of the same object. onPreExecute must run first to set
 * networkAvailable. onPostExecute reads the failed flag and the two lists to call onSuccess or
 * onError.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.Reason;
import app.model.ServerMessage;
import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportReasonsTask extends AsyncTask<Object, Object, Object> {

    /**
     * Used for resources, the access token and the no-network broadcast; detach sets it to null.
     */
    Activity activity;
    ReportReasonsCallback callback;

    //status flags
    boolean networkAvailable = false;
    boolean failed = false;
    public boolean running = false;

    //response vars
    ServerMessage apiResponse;
    String response;
    String errorMessage = "";

    //data
    ArrayList<Reason> reportReasons;
    ArrayList<Reason> unmatchReasons;

    /******************************************************************************************************
     * Constructors
     ******************************************************************************************************/
    public ReportReasonsTask(Activity activity, ReportReasonsCallback callback){
        this.activity = activity;
        this.callback = callback;

        // The generic localized message is the fallback for failures that carry no text of their
        // own.
        errorMessage = activity.getString(R.string.message_error_occured);
    }



    /******************************************************************************************************
     * Interfaces
     ******************************************************************************************************/
    public interface ReportReasonsCallback {
        void onError(String msg);
        void onSuccess(ArrayList<Reason> reportReasons, ArrayList<Reason> unmatchReasons);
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

                HashMap<String, String> authorization = new HashMap<>(1);
                // The Authorization header is the decrypted stored token.
                authorization.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

                HttpResponseBean resp = GlobalFunctions.Get_Stream("https://api.app-backend.example/report/reasons", authorization, true);
                response = resp.getResponse();

                // After cancel, parsing is skipped and onPostExecute does not run.
                if (!isCancelled()) {

                    // A 401 never reaches parsing; apiResponse stays null, so onError gets
                    // "UnAuthorized".
                    if (resp.getStatus()==401) {

                        failed = true;
                        errorMessage = "UnAuthorized";

                    } else if (GlobalFunctions.isJSONValid(response)) {

                        JSONObject jsonResponse = new JSONObject(response);
                        apiResponse = ServerMessage.fromJson(jsonResponse);
                        // Status comes from HTTP and the message from the app's mapping for that
                        // code, both set before the error check.
                        apiResponse.setStatus(resp.getStatus());
                        apiResponse.setMessage(AppUtils.errorMessageForCode(activity, apiResponse.getStatus()));

                        if (AppUtils.isErrorResponse(apiResponse)) {

                            failed = true;

                        } else {

                            // Created before either key is checked, so a missing or null key gives
                            // an empty list, not null, in onSuccess.
                            reportReasons = new ArrayList<>();
                            unmatchReasons = new ArrayList<>();

                            // The two arrays fill separate lists, so the order they are read in
                            // does not affect the result.
                            if (jsonResponse.has("unmatch") && !jsonResponse.isNull("unmatch")) {

                                JSONArray array = jsonResponse.getJSONArray("unmatch");

                                for (int i = 0; i < array.length(); i++) {
                                    // An element that is not a JSON object, or that Reason.fromJson
                                    // cannot read, throws and fails the task; both partly filled
                                    // lists are then discarded.
                                    Reason reason = Reason.fromJson(array.getJSONObject(i));
                                    unmatchReasons.add(reason);
                                }

                            }

                            if (jsonResponse.has("report") && !jsonResponse.isNull("report")) {

                                JSONArray array = jsonResponse.getJSONArray("report");

                                // Each "report" element is parsed the same way as the unmatch
                                // elements, so one bad element here also fails the task.
                                for (int i = 0; i < array.length(); i++) {

                                    Reason reason = Reason.fromJson(array.getJSONObject(i));
                                    reportReasons.add(reason);
                                }
                            }

                        }

                    } else {
                        // A body that is not valid JSON fails with the generic message.
                        failed = true;
                    }
                }


            } catch (Exception e) {
                // Any exception, including one from Reason.fromJson, sets failed.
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
                    // Server text replaces the current message only for an error envelope with a
                    // non-empty message.
                    if (!apiResponse.getMessage().isEmpty()) errorMessage = apiResponse.getMessage();
                }
                callback.onError(errorMessage);
            } else {
                // The report list comes first, then the unmatch list, in the order the callback
                // declares them.
                callback.onSuccess(reportReasons, unmatchReasons);
            }

        } else {

            // No network: an info broadcast for the UI, plus the fixed code "no_internet".
            activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
            callback.onError("no_internet");
        }

    } catch (Exception e) {
        GlobalFunctions.printException(e);
        // A throwing callback is logged and followed by onError with the current message.
        callback.onError(errorMessage);
    }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.running = true;

        try{
            // Runs before the background step; an exception leaves networkAvailable false.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        }catch (Exception ex){
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);

        // Clears running for a cancel that carries a result.
        this.running = false;

    }

}
