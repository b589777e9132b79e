/*
 * Loads the details of one place from the Google Places Details web service by its place id and
 * hands the parsed GeoPlace to PlaceDetailsCallback. The language and API key go into the query
 * string. The reply's "result" object is converted by GeoPlace.fromJson. onPreExecute checks the
 * network, doInBackground sets place or failed, and onPostExecute calls onPlaceLoaded or onError.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.GeoPlace;
import com.obnozo.wanasa.R;
import com.eurisko.corelib.utils.GlobalFunctions;

import org.json.JSONObject;

public class PlaceDetailsTask extends AsyncTask<Object, Object, Object> {

    Activity activity;
    /**
     * Inserted into the URL exactly as given, with no encoding step.
     */
    String placeId;
    String language;
    String apiKey;
    PlaceDetailsCallback callback;

    //status flags
    boolean networkAvailable = false;
    boolean failed = false;
    public boolean running = false;

    //response vars
    String response;
    String errorMessage = "";

    /**
     * Set from the reply's "result" object and passed to onPlaceLoaded.
     */
    GeoPlace place;

    /******************************************************************************************************
     * Constructors
     ******************************************************************************************************/
    public PlaceDetailsTask(Activity activity, String placeId, String language, String apiKey, PlaceDetailsCallback callback){
        this.activity = activity;
        this.placeId = placeId;
        // language must be non-null; an empty value becomes "en".
        if(language.isEmpty()) this.language = "en"; else this.language = language;
        this.apiKey = apiKey;
        this.callback = callback;

        // The generic localized error is the only message this task sends on failure.
        errorMessage = activity.getString(R.string.message_error_occured);
    }



    /******************************************************************************************************
     * Interfaces
     ******************************************************************************************************/
   public interface PlaceDetailsCallback {
       void onPlaceLoaded(GeoPlace place);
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
                // For placeId "abc" and language "en" the query becomes
                // placeid=abc&language=en&key= followed by the key.
                response = GlobalFunctions.Get_Stream(
                        "https://maps.googleapis.com/maps/api/place/details/json?placeid=<place_id>&language=<lang_id>&key=<api_key>".replace("<place_id>",placeId).replace("<lang_id>",language).replace("<api_key>",apiKey));

                // A cancelled task ignores the reply and gets no callback.
                if (!isCancelled()) {

                    if (GlobalFunctions.isJSONValid(response)) {

                        JSONObject resp = new JSONObject(response);

                        // Valid JSON without a non-null "result" object still counts as failure.
                        if (resp.has("result") && !resp.isNull("result")) {
                            place = GeoPlace.fromJson(resp.getJSONObject("result"));
                        } else {
                            failed = true;
                        }

                    } else {
                        // A reply that is not valid JSON fails the task.
                        failed = true;
                    }

                }


            } catch (Exception e) {
                // Any exception from the request or GeoPlace.fromJson marks failure.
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
                    // Only the generic message is used, because no server text is read here.
                    callback.onError(errorMessage);
                } else {
                    callback.onPlaceLoaded(place);
                }

            } else {

                // No network: broadcast an info message, then give the callback the fixed code
                // "no_internet".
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
            // Set before doInBackground runs; if the check throws, it stays false.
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
