/*
 * Sends two gender flags, a distance and an age range to the settings endpoint with an authorized
 * PUT, and reports acceptance to an UpdateSettingsListener. The age range arrives as text and is
 * turned into a JSON array of integers before sending. onPreExecute, doInBackground and
 * onPostExecute pass state along through the hasNetwork, failed and apiResponse fields in that
 * order. Success carries no data back to the caller.
 */
package app.net.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.model.ServerMessage;
import app.common.AppPreferences;
import app.common.AppUtils;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.beans.HttpResponseBean;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateSettingsTask extends AsyncTask<Object, Object, Object> {


    UpdateSettingsListener listener;
    ServerMessage apiResponse;
    /**
     * Both rely on Java's default of false, and failed is only ever set to true.
     */
    boolean hasNetwork, failed;
    public boolean running = false;
    String responseBody;
    String errorMessage = "";

    boolean includeMen;
    boolean includeWomen;
    /**
     * Text such as "18-30". It must be non-null: a null throws inside the request's try block and
     * is reported as a failure.
     */
    String ageRange;
    /**
     * Sent as a plain JSON number, with no unit or range check.
     */
    int distance;

    Activity activity;

    public interface UpdateSettingsListener {
        void onSuccess();

        void onError(String errorMsg);
    }

    public UpdateSettingsTask(Activity activity, boolean includeMen, boolean includeWomen, int distance,
                              String ageRange, UpdateSettingsListener listener) {
        this.includeMen = includeMen;
        this.includeWomen = includeWomen;
        this.ageRange = ageRange;
        this.distance = distance;
        this.activity = activity;
        this.listener = listener;
        errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detachActivity() {
        this.activity = null;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        if (hasNetwork) {
            try {
                JSONObject jObjectParams = new JSONObject();
                jObjectParams.put("men", includeMen);
                jObjectParams.put("women", includeWomen);
                jObjectParams.put("distance", distance);

                // Age range comes as "min-max"; unparsable parts are skipped
                JSONArray arr = new JSONArray();
                // For "18-30" the array is [18,30], and "18 - 30" trims to the same. "-30" splits
                // into "" and "30", and the empty part fails to parse, giving [30]. "18-" gives
                // [18] because split drops trailing empty parts. "30" has no dash and sends [].
                if (!ageRange.isEmpty() && ageRange.contains("-")) {
                    String[] ages = ageRange.split("-");
                    for (String age : ages) {
                        try {
                            // Each part is parsed on its own, so a bad part is logged and skipped
                            // without stopping the others or failing the request.
                            int ageInt = Integer.parseInt(age.trim());
                            arr.put(ageInt);
                        } catch (Exception exx) {
                            GlobalFunctions.printException(exx);
                        }
                    }
                }
                // The array is sent even when it is empty, so the "age" key is always present.
                jObjectParams.put("age", arr);

                HashMap<String, String> mHeaders = new HashMap<String, String>();
                // The stored access token is decrypted before it is placed in the Authorization
                // header.
                mHeaders.put("Authorization", GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getAccessToken()));

                HttpResponseBean responseBean = GlobalFunctions.Post_Stream(jObjectParams, mHeaders,
                        "https://api.backend.example/user/settings", "PUT");
                responseBody = responseBean.getResponse();
                if (!isCancelled()) {
                    if (GlobalFunctions.isJSONValid(responseBody)) {
                        apiResponse = ServerMessage.fromJson(new JSONObject(responseBody));
                        apiResponse.setStatus(responseBean.getStatus());
                        apiResponse.setMessage(AppUtils.errorMessageForCode(activity, apiResponse.getStatus()));
                        // isErrorResponse alone decides failure for a JSON reply; a reply that is
                        // not JSON always fails.
                        if (AppUtils.isErrorResponse(apiResponse))
                            failed = true;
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
                    // The parsed message wins only for a non-empty error response; otherwise the
                    // generic resource text is reported.
                    if (apiResponse != null && AppUtils.isErrorResponse(apiResponse) && !apiResponse.getMessage().isEmpty()) {
                        errorMessage = apiResponse.getMessage();
                    }
                    listener.onError(errorMessage);
                } else {
                    listener.onSuccess();
                }
            } else {
                // The user sees the broadcast text, while the listener gets the code
                // "no_internet".
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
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
