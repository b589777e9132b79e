/*
 * Holds one text in English and Arabic plus a color string, read from the en, ar and color keys;
 * Benefit and Plan use it for their names and descriptions.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONObject;

public class LocalizedText implements Serializable {

    /**
     * These three fields have no initializer, so unlike most model fields they are null, not
     * empty, whenever fromJson finds the key missing or null, and a caller reading them then gets
     * null.
     */
    private String english;
    private String arabic;
    private String color;

    public String getArabic() {
        return arabic;
    }

    public String getColor() {
        return color;
    }

    public String getEnglish() {
        return english;
    }

    public void setArabic(String arabic) {
        this.arabic = arabic;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public static LocalizedText fromJson(JSONObject obj) {
        LocalizedText data = new LocalizedText();
        try {

            if (obj.has("en") && !obj.isNull("en")) {
                data.english = obj.optString("en", "");
            }

            if (obj.has("ar") && !obj.isNull("ar")) {
                data.arabic = obj.optString("ar", "");
            }


            if (obj.has("color") && !obj.isNull("color")) {
                data.color = obj.optString("color", "");
            }


        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return data;
    }


}
