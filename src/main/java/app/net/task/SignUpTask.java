/*
 * Registers a new user and hands the created profile to a SignUpListener. The constructor stores
 * the profile fields. doInBackground sends them as a string map together with the SHA-256 digest
 * of the password and an "isSocial" flag, then parses the reply. A non-error JSON reply is read
 * both as a ServerMessage and as a User, and that User reaches onProfileReceived. inProgress is
 * true from onPreExecute until the task completes or is cancelled.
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

import app.common.AppUtils;
import app.model.ServerMessage;
import app.model.User;

/**
 * Sign Up Task
 * <p>
 * Task for registering a user
 *
 */
public class SignUpTask extends AsyncTask<Object, Object, Object> {

    boolean networkAvailable = false;
    boolean failed = false;
    String responseBody;
    public boolean inProgress = false;
    boolean social = false;

    String errorMessage = "";

    /**
     * Sent under the server's field names; "gigyaID" and "location" differ from the field names
     * here.
     */
    String gigyaId, firstName, lastName, email, password, dateOfBirth, nationality, gender, location;
    Activity activity;
    SignUpListener listener;
    User userProfile;
    ServerMessage result;

    public SignUpTask(Activity activity, String gigyaId, String firstName, String lastName,String email, String password,
                      String dateOfBirth, String nationality, String gender,
                      String location, boolean social, SignUpListener listener) {
        this.gigyaId = gigyaId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.dateOfBirth = dateOfBirth;
        this.nationality = nationality;
        this.gender = gender;
        this.location = location;
        this.activity = activity;
        this.social = social;
        this.listener = listener;

        // Fallback error text, read while activity is attached.
        errorMessage = activity.getString(R.string.message_error_occured);
    }

    public void detachActivity() {
        activity = null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (networkAvailable) {
            try {
                // Request params
                HashMap<String, String> postData = new HashMap<>();
                postData.put("gigyaID", gigyaId);
                postData.put("firstName", firstName);
                postData.put("lastName", lastName);
                postData.put("email", email);
                // Only the SHA-256 digest of the password is sent.
                postData.put("password",
                        GlobalFunctions.digest("SHA-256", password));
                postData.put("dateOfBirth", dateOfBirth);
                postData.put("nationality", nationality);
                postData.put("gender", gender);
                // The boolean travels as the string "true" or "false" because every value in the
                // map is a String.
                postData.put("isSocial", String.valueOf(social));
                // A null or empty location is replaced with "0,0", so the server always receives a
                // location value. The field itself is overwritten, so a rerun would see "0,0".
                if(location == null || location.isEmpty())
                    location = "0,0";
                postData.put("location", location);

                // Headers
                HashMap<String, String> headers = new HashMap<>();

                // A map of strings is sent here through Post_StreamX_WWW, not a JSONObject as in
                // the other tasks, and no Authorization header is added because the user has no
                // token yet.
                HttpResponseBean responseBean = GlobalFunctions.Post_StreamX_WWW(postData,
                        headers, "https://api.backend.example/user");
                responseBody = responseBean.getResponse();

                if (!isCancelled()) {
                    // Parse response
                    if (GlobalFunctions.isJSONValid(responseBody)) {
                        JSONObject responseJSONObject = new JSONObject(responseBody);
                        result = ServerMessage.fromJson(responseJSONObject);
                        result.setStatus(responseBean.getStatus());
                        result.setMessage(AppUtils.errorMessageForCode(activity, result.getStatus()));

                        // The same JSON object is parsed twice: first as a ServerMessage to detect
                        // an error, then, only when there is no error, as the User passed to the
                        // listener.
                        if (AppUtils.isErrorResponse(result)) {
                            failed = true;
                        } else {
                            userProfile = User.fromJson(responseJSONObject);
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
        inProgress = false;

        try {
            if (networkAvailable) {
                if (failed) {
                    // For an error result, the status-based text replaces the default only if that
                    // text is non-empty.
                    if(result != null && AppUtils.isErrorResponse(result)) {
                        if(!result.getMessage().isEmpty())
                            errorMessage = result.getMessage();
                    }
                    listener.onSignUpError(errorMessage);
                } else {
                    // userProfile is set only by the non-error JSON branch above.
                    listener.onProfileReceived(userProfile);
                }
            } else {
                // When offline, an info broadcast is shown before the "no_internet" error.
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.check_internet)));
                listener.onSignUpError("no_internet");
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
            // Something went wrong
            listener.onSignUpError(errorMessage);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        inProgress = true;

        try {
            // If the connectivity check throws, networkAvailable stays false and the offline
            // branch runs.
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

    public interface SignUpListener {
        void onProfileReceived(User userProfile);

        void onSignUpError(String errorMessage);

    }


}
