/*
 * Queries the Google Places Autocomplete web service for address suggestions that match typed
 * text, and passes them to PlaceAutocompleteCallback as GeoPlace objects. No app token is sent;
 * the language and API key go into the query string. onPreExecute records the network state,
 * doInBackground fills predictions or sets failed, and onPostExecute delivers onPredictions or
 * onError. A failed request reports the generic localized message, because there is no status or
 * envelope mapping here.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.GeoPlace;
import com.obnozo.wanasa.R;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceAutocompleteTask extends AsyncTask<Object, Object, Object> {

    Activity activity;
    /**
     * The raw typed text; it is encoded only when the URL is built.
     */
    String placeName;
    String language;
    String apiKey;
    PlaceAutocompleteCallback callback;

    //status flags
    boolean networkAvailable = false;
    boolean failed = false;
    public boolean running = false;

    //response vars
    String response;
    /**
     * Replaced by the localized generic error in the constructor; failures here never change it.
     */
    String errorMessage = "";

    //predictions
    ArrayList<GeoPlace> predictions;

    /******************************************************************************************************
     * Constructors
     ******************************************************************************************************/
    public PlaceAutocompleteTask(Activity activity, String placeName, String language, String apiKey, PlaceAutocompleteCallback callback){
        this.activity = activity;
        this.placeName = placeName;
        // language must be non-null because isEmpty is called on it; an empty value falls back to
        // "en".
        if(language.isEmpty()) this.language = "en"; else this.language = language;
        this.apiKey = apiKey;
        this.callback = callback;
        this.errorMessage = activity.getString(R.string.message_error_occured);
    }



    /******************************************************************************************************
     * Interfaces
     ******************************************************************************************************/
    public interface PlaceAutocompleteCallback {
        void onError(String msg);
        void onPredictions(ArrayList<GeoPlace> predictions);
    }


    /******************************************************************************************************
     * Methods
     ******************************************************************************************************/
    public void detach(){
        // Drops the activity reference; steps that read activity afterwards get null.
        activity = null;
    }


    @Override
    protected Object doInBackground(Object... params) {

        if (networkAvailable) {

            try {
                // The place name is URL-encoded, so spaces and '&' stay part of the input.
                response = GlobalFunctions.Get_Stream(
                        "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=<place_name>&language=<lang_id>&types=geocode&key=<api_key>".replace("<place_name>", URLEncoder.encode(placeName, "UTF-8")).replace("<lang_id>",language).replace("<api_key>",apiKey));

                // After cancel the reply is dropped and no callback runs.
                if (!isCancelled()) {

                    if (GlobalFunctions.isJSONValid(response)) {


                        JSONObject resp = new JSONObject(response);

                        // Created before the key check, so a valid reply whose predictions are
                        // missing, null or empty yields an empty list, not null, and still
                        // succeeds.
                        predictions = new ArrayList<>();

                        if (resp.has("predictions") && !resp.isNull("predictions")) {

                            JSONArray array = resp.getJSONArray("predictions");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {

                                    // A prediction without a string place_id or description makes
                                    // getString throw, which fails the whole task and discards the
                                    // predictions already collected.
                                    JSONObject data = array.getJSONObject(i);

                                    GeoPlace prediction = new GeoPlace();
                                    // The prediction's place_id goes to placeId and the
                                    // description text to address.
                                    prediction.setPlaceId(data.getString("place_id"));
                                    prediction.setAddress(data.getString("description"));

                                    predictions.add(prediction);
                                }
                            }

                        }

                    } else {
                        // A reply that is not valid JSON is a failure.
                        failed = true;
                    }

                }


            } catch (Exception e) {
                // Encoding, network and parsing exceptions all end up as failed.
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
                    // Always the generic localized text in this task.
                    callback.onError(errorMessage);
                } else {
                    // The list may be empty when the service returned no matches.
                    callback.onPredictions(predictions);
                }

            } else {

                // No network: a broadcast info message, plus the fixed code "no_internet" for the
                // callback.
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
                callback.onError("no_internet");
            }

        } catch (Exception e) {
            // If a callback throws, it is logged and onError is called with the generic message.
            GlobalFunctions.printException(e);
            callback.onError(errorMessage);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.running = true;

        try{
            // Decided before the request runs; an exception here leaves it false.
            networkAvailable = GlobalFunctions.CheckNetwork(activity);
        }catch (Exception ex){
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);
        // Marks the task as no longer running when it is cancelled with a result.
        this.running = false;
    }
}
