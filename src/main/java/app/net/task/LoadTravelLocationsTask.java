/*
 * Loads the user's travel locations with an authorized GET request in the background and delivers
 * them as a list of Place through TravelLocationsCallback. onPreExecute stores network
 * availability and sets loading. doInBackground reads that flag, sends the request and sets
 * failed, error, errorMessage and locations. onPostExecute reads these fields on the UI thread and
 * calls onSuccess or onFailure. A 204 response or an empty JSON array both give a non-null empty
 * list on success. Cancelled tasks end in the onCancelled methods and never reach the callback.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.Place;
import app.model.ServerMessage;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadTravelLocationsTask extends AsyncTask<Object, Object, Object> {

    /**
     * Recorded in onPreExecute. Both later steps branch on it, so an offline start never sends a
     * request.
     */
    boolean networkAvailable = false;
    /**
     * Set on a 401, on a JSON object reply, on a non-JSON body and on any exception; any of these
     * sends onPostExecute to onFailure.
     */
    boolean failed = false;
    public boolean loading = false;
    Activity activity;
    String responseBody;
    String errorMessage = "";
    /**
     * Stays null unless the request succeeds. On a 204 or an empty array it is an empty list.
     */
    ArrayList<Place> locations;
    /**
     * Set only when the body is a JSON object rather than an array.
     */
    ServerMessage error;

    TravelLocationsCallback callback;

    public interface TravelLocationsCallback {
        void onSuccess(ArrayList<Place> travelLocations);

        void onFailure(String msg);
    }


    public LoadTravelLocationsTask(Activity activity, TravelLocationsCallback callback) {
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
            // The decrypted stored access token is sent as the Authorization header.
            headers.put(
                    "Authorization",
                    GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken())
            );

            HttpResponseBean bean = GlobalFunctions.Get_Stream("https://api.backend.example/user/location/travel", headers, true);
            responseBody = bean.getResponse();

            // A cancelled task returns here, and AsyncTask then calls onCancelled instead of
            // onPostExecute, so no callback is made.
            if (isCancelled()) {
                return null;
            }

            // A 401 leaves error null, so "UnAuthorized" is what onFailure receives.
            if (bean.getStatus() == 401) { // UnAuthorized
                failed = true;
                errorMessage = "UnAuthorized";
            } else if (bean.getStatus() == 204) { // successful but no data
                locations = new ArrayList<>();
            } else if (GlobalFunctions.isJSONValid(responseBody)) {

                // An array is the success shape. Each element becomes a Place in array order, so
                // three objects give a list of three. A non-object element throws, and the whole
                // load fails.
                if (GlobalFunctions.isJSONArray(responseBody)) {//returned locations

                    locations = new ArrayList<>();
                    JSONArray locationsArray = new JSONArray(responseBody);
                    for (int i = 0; i < locationsArray.length(); i++) {
                        locations.add(Place.fromJson(locationsArray.getJSONObject(i)));
                    }

                } else {//returned server message

                    // Any JSON object here is a failure, whatever isErrorResponse says. The
                    // ServerMessage only supplies the text, and onPostExecute uses it only when
                    // the message is flagged as an error and is non-empty.
                    error = ServerMessage.fromJson(new JSONObject(responseBody));
                    error.setStatus(bean.getStatus());
                    error.setMessage(AppUtils.errorMessageForCode(activity, error.getStatus()));

                    failed = true;
                }


            } else {
                // Body is not valid JSON: failure with the default message.
                failed = true;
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

                    // The default message is kept unless the parsed error is flagged and has a
                    // non-empty message.
                    if (error != null && AppUtils.isErrorResponse(error) && !error.getMessage().isEmpty())
                        errorMessage = error.getMessage();
                    callback.onFailure(errorMessage);

                } else {
                    callback.onSuccess(locations);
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
            // If the broadcast or a callback throws, onFailure still runs with errorMessage.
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
