/*
 * Subscribes the signed-in user to a plan through an authorized PUT and reports to a
 * SubscriptionListener. One constructor takes a ready request body. The other takes a PlanPrice, a
 * receipt and a type, from which doInBackground builds the body. doInBackground also derives the
 * endpoint from type, so type must be non-null by the time the request is made. onPostExecute
 * reads failed and result to choose a callback, and inProgress is true from onPreExecute until
 * completion or cancellation.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.PlanPrice;
import app.model.ServerMessage;

/**
 * Subscription Task
 * <p>
 * Subscribe a user to a certain subscription level
 *
 */
public class SubscriptionTask extends AsyncTask<Object, Object, Object> {

    boolean networkAvailable = false;
    boolean failed = false;
    String responseBody;
    public boolean inProgress = false;
    String errorMessage = "";

    Activity activity;
    /**
     * subscriptionPackage, receipt and type are used only when requestBody is null or empty.
     */
    PlanPrice subscriptionPackage;
    JSONObject receipt;
    String type;
    /**
     * A non-empty requestBody is sent as is, and a non-null "type" inside it overrides the type
     * field.
     */
    JSONObject requestBody;
    SubscriptionListener listener;
    ServerMessage result;

    /**
     * With this constructor, type stays null unless requestBody holds a non-null "type". Otherwise
     * the endpoint choice throws, and the run is reported as failed.
     */
    public SubscriptionTask(Activity activity, JSONObject requestBody, SubscriptionListener listener) {
        this.activity = activity;
        this.requestBody = requestBody;
        this.listener = listener;

        errorMessage = activity.getString(R.string.message_error_occured);
    }

    public SubscriptionTask(Activity activity, PlanPrice subscriptionPackage, JSONObject receipt,
                            String type, SubscriptionListener listener) {
        this.activity = activity;
        this.type = type;
        this.subscriptionPackage = subscriptionPackage;
        this.receipt = receipt;
        this.listener = listener;

        errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detachActivity() {
        activity = null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (networkAvailable) {
            try {
                String subURL;
                JSONObject requestDataJSONObject = new JSONObject();
                // For example, an empty body {} has length 0, so the package fields are used
                // instead of it.
                if (requestBody == null || requestBody.length() == 0) {
                    requestDataJSONObject.put("duration", subscriptionPackage.getDuration());
                    requestDataJSONObject.put("packageID", subscriptionPackage.getPackageId());
                    requestDataJSONObject.put("type", type);
                    requestDataJSONObject.put("receipt", receipt);

                } else {
                    // This assignment shares the caller's object rather than copying it.
                    requestDataJSONObject = requestBody;
                    if(requestDataJSONObject.has("type") && !requestBody.isNull("type"))
                        type = requestDataJSONObject.getString("type");
                }

                // Headers
                HashMap<String, String> headers = new HashMap<>(1);
                // Pass authorization to know who you are
                headers.put("Authorization", GlobalFunctions.decryptData(
                        AppPreferences.getInstance(activity).getAccessToken()));

                // "plus" in any letter case selects the plus endpoint. Every other non-null value,
                // for example "premium", goes to the premium endpoint.
                if(type.equalsIgnoreCase("plus"))
                    subURL = "https://api.backend.example/user/subscribe/plus";
                else
                    subURL = "https://api.backend.example/user/subscribe/premium";

                HttpResponseBean responseBean = GlobalFunctions.Post_Stream(requestDataJSONObject,
                        headers, subURL, "PUT");
                responseBody = responseBean.getResponse();
                // A cancelled run skips parsing and gets no onPostExecute.
                if (!isCancelled()) {
                    // Parse response
                    if (GlobalFunctions.isJSONValid(responseBody)) {
                        JSONObject responseJSONObject = new JSONObject(responseBody);
                        result = ServerMessage.fromJson(responseJSONObject);
                        result.setStatus(responseBean.getStatus());
                        result.setMessage(AppUtils.errorMessageForCode(activity, result.getStatus()));

                        if (AppUtils.isErrorResponse(result)) {
                            failed = true;
                        }

                    } else failed = true;
                }

            } catch (Exception e) {
                GlobalFunctions.printException(e);
                failed = true;
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        inProgress = false;
    }

    @Override
    protected void onPostExecute(Object aVoid) {
        super.onPostExecute(aVoid);
        this.inProgress = false;

        try {
            if (networkAvailable) {
                if (failed) {
                    // The status-based text replaces the default only for an error result with
                    // non-empty text.
                    if(result != null && AppUtils.isErrorResponse(result)) {
                        if(!result.getMessage().isEmpty())
                            errorMessage = result.getMessage();
                    }
                    listener.onSubscriptionError(errorMessage);
                } else {
                    // When no failure was recorded, the listener's onSubscriptionFailed is the
                    // callback that runs.
                    listener.onSubscriptionFailed();
                }
            } else {
                // When offline, an info broadcast precedes the "no_internet" error.
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
                listener.onSubscriptionError("no_internet");
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
            // Something went wrong
            listener.onSubscriptionError(errorMessage);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.inProgress = true;

        try {
            // If the check throws, the run is treated as offline.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onCancelled(Object aVoid) {
        super.onCancelled(aVoid);
        inProgress = false;
    }

    public interface SubscriptionListener {
        void onSubscriptionFailed();

        void onSubscriptionError(String errorMessage);

    }


}
