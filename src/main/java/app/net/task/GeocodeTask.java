/*
 * Reverse-geocodes a latitude/longitude pair through the Google Maps geocode JSON endpoint and
 * passes the first result, as a GeoPlace, to a GeocodeListener. The constructor fixes the query
 * parameters and onPreExecute records the network state. doInBackground fills geocodeResult or
 * sets failed, and onPostExecute reads those two fields to choose onSuccess or onError. Failures
 * while online never carry server text, only the generic message loaded in the constructor.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.GeoPlace;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.utils.GlobalFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeTask extends AsyncTask<Object, Object, Object> {

    GeocodeListener listener;
    GeoPlace geocodeResult;
    boolean hasNetwork = false;
    boolean failed = false;
    public boolean running = false;
    String responseBody;
    String errorMessage = "";
    double latitude, longitude;
    /**
     * Both are inserted into the URL unchanged; language is never empty after construction.
     */
    String language, apiKey;

    Activity activity;

    public interface GeocodeListener {
        void onSuccess(GeoPlace geocodeResult);

        void onError(String errorMsg);
    }

    public GeocodeTask(Activity activity, double latitude, double longitude, String language, String apiKey,
                       GeocodeListener listener) {
        this.activity = activity;

        this.latitude = latitude;
        this.longitude = longitude;
        // Fall back to English when no language is given
        if (language.isEmpty()) {
            // Reached only for an empty string. A null language throws NullPointerException at the
            // check above, while the task is still being constructed.
            this.language = "en";
        } else {
            this.language = language;
        }
        this.apiKey = apiKey;

        this.listener = listener;

        this.errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detachActivity() {
        this.activity = null;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        if (hasNetwork) {
            try {
                // Each placeholder is replaced with literal text; for 33.89, 35.5 and "ar" the
                // query reads latlng=33.89,35.5&language=ar. Only the body comes back, so server
                // errors surface only through the JSON checks below.
                responseBody = GlobalFunctions.Get_Stream("https://maps.googleapis.com/maps/api/geocode/json?latlng=<lat>,<lng>&sensor=true&language=<lang_id>&key=<api_key>".replace("<lat>",
                        String.valueOf(latitude)).replace("<lng>", String.valueOf(longitude)).replace("<lang_id>",
                        language).replace("<api_key>", apiKey));

                if (!isCancelled()) {
                    if (GlobalFunctions.isJSONValid(responseBody)) {
                        JSONObject jObject = new JSONObject(responseBody);
                        // A missing or null "results" key, an empty array, or a body that is not
                        // JSON each set failed.
                        if (jObject.has("results") && !jObject.isNull("results")) {
                            JSONArray results = jObject.getJSONArray("results");
                            // Only the first (most specific) result is used
                            if (results.length() > 0) {
                                geocodeResult = GeoPlace.fromJson(results.getJSONObject(0));
                                // The coordinates are copied from the request, so the listener
                                // sees the point that was queried rather than a position taken
                                // from the result.
                                geocodeResult.setLatitude(latitude);
                                geocodeResult.setLongitude(longitude);
                            } else {
                                failed = true;
                            }
                        } else {
                            failed = true;
                        }
                    } else {
                        failed = true;
                    }
                }
            } catch (Exception ex) {
                GlobalFunctions.printException(ex);
                failed = true;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        running = false;
        try {
            if (hasNetwork) {
                if (failed) {
                    // Only the constructor's generic text is reported, whatever made the lookup
                    // fail.
                    listener.onError(errorMessage);
                } else {
                    listener.onSuccess(geocodeResult);
                }
            } else {
                // The broadcast shows the user the check-internet text; the listener separately
                // gets the code "no_internet".
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                        activity.getString(R.string.check_internet)));
                listener.onError("no_internet");
            }
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            listener.onError(errorMessage);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        try {
            // If the check throws, hasNetwork stays false and the offline branch runs.
            hasNetwork = GlobalFunctions.CheckNetwork(activity);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        running = false;
    }

    @Override
    protected void onCancelled(Object result) {
        super.onCancelled(result);
        running = false;
    }
}
