/*
 * Sends the user's travel locations to the server as a JSON array in an authorized PUT, and
 * returns the list the server sends back through TravelLocationsCallback. doInBackground
 * serializes each Place, sends the array, and counts only a JSON array reply as success, parsing
 * it into results. An object reply is read as an error envelope. onPreExecute sets
 * networkAvailable first, and onPostExecute maps failed, apiResponse and results to onSuccess or
 * onError.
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

public class UpdateTravelLocationsTask extends AsyncTask<Object, Object, Object> {

    Activity activity;
    /**
     * Read on the worker thread while the body is built; each element becomes one JSON object.
     */
    ArrayList<Place> locations;
    TravelLocationsCallback callback;

    //status flags
    boolean networkAvailable = false;
    boolean failed = false;
    public boolean running = false;

    //response vars
    ServerMessage apiResponse;
    String response;
    String errorMessage = "";

    //results
    ArrayList<Place> results;

    /******************************************************************************************************
     * Constructors
     ******************************************************************************************************/
    public UpdateTravelLocationsTask(Activity activity, ArrayList<Place> locations, TravelLocationsCallback callback){
        this.activity = activity;
        this.locations = locations;
        this.callback = callback;

        // Generic localized text used when no fixed or server message applies.
        errorMessage = activity.getString(R.string.message_error_occured);
    }


    /******************************************************************************************************
     * Interfaces
     ******************************************************************************************************/
    public interface TravelLocationsCallback {
        void onError(String msg);
        void onSuccess(ArrayList<Place> locations);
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

                JSONArray array = new JSONArray();

                // An empty list sends the empty array [].
                for(Place p: this.locations){

                    JSONObject location = new JSONObject();
                    location.put("name", p.getName());
                    location.put("country", p.getCountry());
                    // Latitude 33.9 and longitude 35.5 become the single string "33.9,35.5".
                    location.put("location", "" + p.getLatitude() + "," + p.getLongitude());
                    location.put("active", p.isActive());

                    array.put(location);
                }


                HashMap<String, String> authorization = new HashMap<String, String>();
                authorization.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));
                // The array itself is the request body, with no wrapping object.
                HttpResponseBean resp = GlobalFunctions.Post_Stream(array, authorization,
                        "https://api.app-backend.example/user/location/travel", "PUT");
                response = resp.getResponse();

                // A cancelled task skips the reply and gets no callback.
                if (!isCancelled()) {

                    // 401 and 403 are checked before parsing and set fixed English texts;
                    // apiResponse stays null, so those texts reach onError unchanged.
                    if (resp.getStatus()==401) {

                        failed = true;
                        errorMessage = "UnAuthorized";

                    }else if (resp.getStatus()==403) {

                        failed = true;
                        errorMessage = "Forbidden";

                    } else if (GlobalFunctions.isJSONValid(response)) {

                        // Success depends on the shape of the body, not its status: only an array
                        // reply is accepted.
                        if (GlobalFunctions.isJSONArray(response)) {

                            results = new ArrayList<>();

                            JSONArray responseArray = new JSONArray(response);

                            for (int i = 0; i < responseArray.length(); i++) {
                                // An element that is not an object, or that Place.fromJson
                                // rejects, throws and fails the whole task.
                                results.add(Place.fromJson(responseArray.getJSONObject(i)));
                            }

                        } else {

                            // An object reply always fails; its envelope is kept so onPostExecute
                            // can show the mapped message if the envelope counts as an error.
                            apiResponse = ServerMessage.fromJson(new JSONObject(response));
                            apiResponse.setStatus(resp.getStatus());
                            apiResponse.setMessage(AppUtils.errorMessageForCode(activity,apiResponse.getStatus()));

                            failed = true;
                        }

                    } else {
                        // A body that is not valid JSON fails with the generic message.
                        failed = true;
                    }

                }


            } catch (Exception e) {
                // Any exception from serializing, sending or parsing marks failure.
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
                        // If the object reply is not an error envelope, the generic message is
                        // used even though failed is set.
                        if (!apiResponse.getMessage().isEmpty()) errorMessage = apiResponse.getMessage();
                    }
                    callback.onError(errorMessage);
                } else {
                    // The list comes from the server reply, not the list that was sent.
                    callback.onSuccess(results);
                }

            } else {

                // No network: broadcast an info message and pass "no_internet".
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
                callback.onError("no_internet");
            }

        } catch (Exception e) {
            // A throwing callback is logged and then followed by onError.
            GlobalFunctions.printException(e);
            callback.onError(errorMessage);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.running = true;

        try{
            // Set before doInBackground; an exception leaves it false.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        }catch (Exception ex){
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);
        // Clears running when the task is cancelled with a result.
        this.running = false;
    }

}
