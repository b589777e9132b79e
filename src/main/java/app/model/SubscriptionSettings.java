/*
 * Serializable pair of flags, age and location, both false by default; fromJson copies each only
 * when its key is present and not JSON null.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONObject;

public class SubscriptionSettings implements Serializable {

    private boolean
            age = false,
            location = false;

    public boolean getAge() {
        return age;
    }

    public boolean getLocation() {
        return location;
    }

    public void setAge(boolean age) {
        this.age = age;
    }

    public void setLocation(boolean location) {
        this.location = location;
    }


    public static SubscriptionSettings fromJson(JSONObject jsonObject) {
        SubscriptionSettings settings = new SubscriptionSettings();
        try {
            // optBoolean also falls back to false for a value that is neither a boolean nor the
            // string "true" or "false", so a malformed entry leaves the flag false.
            if (jsonObject.has("age") && !jsonObject.isNull("age"))
                settings.age = jsonObject.optBoolean("age", false);

            if (jsonObject.has("location") && !jsonObject.isNull("location"))
                settings.location = jsonObject.optBoolean("location", false);

        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return settings;
    }
}
