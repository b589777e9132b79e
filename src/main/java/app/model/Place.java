/*
 * Holds a place with an id, name, country, image, active flag and coordinate pair, all filled by
 * fromJson from a JSON object. The _id key maps to id, and location is read as an array of at
 * least two numbers.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Place implements Serializable {

    private String id = "";
    private String name = "";
    private String country = "";
    private String image = "";
    /**
     * Both coordinates stay 0 when location is missing, null or shorter than two entries, so 0,0
     * can also mean that no position was parsed.
     */
    private double longitude = 0;
    private double latitude = 0;
    /**
     * Unlike Benefit and Plan, a place counts as inactive unless the JSON sets active.
     */
    private boolean active = false;

    public String getCountry() {
        return country;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public static Place fromJson(JSONObject obj) {
        Place data = new Place();
        try {
            if (obj.has("_id") && !obj.isNull("_id")) {
                data.id = obj.optString("_id", "");
            }

            if (obj.has("name") && !obj.isNull("name")) {
                data.name = obj.optString("name", "");
            }

            if (obj.has("country") && !obj.isNull("country")) {
                data.country = obj.optString("country", "");
            }

            if (obj.has("image") && !obj.isNull("image")) {
                data.image = obj.optString("image", "");
            }

            if (obj.has("active") && !obj.isNull("active")) {
                data.active = obj.optBoolean("active", false);
            }

            // The first array entry is latitude and the second is longitude: [10.5, 20.25] gives
            // latitude 10.5 and longitude 20.25, and any further entries are ignored. A location
            // that is not an array, or one with a non-numeric entry, throws into the catch.
            // Because location is read last, every other field is already set by then.
            if (obj.has("location") && !obj.isNull("location")) {
                JSONArray location = obj.getJSONArray("location");
                if (location.length() > 1) {
                    data.latitude = location.getDouble(0);
                    data.longitude = location.getDouble(1);
                }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return data;
    }


}
