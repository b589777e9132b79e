/*
 * Holds search preferences parsed from a JSON object by fromJson: men and women flags, a distance,
 * and an age range rendered as text.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFilter implements Serializable {

    private boolean men = false;
    private boolean women = false;
    private int distance = 0;
    /**
     * Holds the age range as display text, not numbers; it stays empty unless fromJson finds an
     * array with at least two entries.
     */
    private String age = "";


    public void setMen(boolean men) {
        this.men = men;
    }

    public void setWomen(boolean women) {
        this.women = women;
    }

    public boolean isMen() {
        return men;
    }

    public boolean isWomen() {
        return women;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDistance() {
        return distance;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public static SearchFilter fromJson(JSONObject obj) {
        SearchFilter data = new SearchFilter();
        try {


            if (obj.has("distance") && !obj.isNull("distance")) {
                data.distance = obj.optInt("distance", 0);
            }

            if (obj.has("men") && !obj.isNull("men")) {
                data.men = obj.optBoolean("men", false);
            }

            if (obj.has("women") && !obj.isNull("women")) {
                data.women = obj.optBoolean("women", false);
            }


            // Only the first two entries are used: [18, 30] becomes "18 - 30". A non-integer entry
            // makes getInt throw into the catch. age then stays empty, while distance, men and
            // women, which were read earlier, keep their parsed values.
            if (obj.has("age") && !obj.isNull("age")) {
                JSONArray age = obj.getJSONArray("age");
                if (age.length() > 1)
                    data.age = age.getInt(0) + " - " + age.getInt(1);
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return data;
    }
}
