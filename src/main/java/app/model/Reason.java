/*
 * Holds a text and an image string, which fromJson reads from the text and image keys; each stays
 * an empty string when its key is missing or null.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONObject;

public class Reason implements Serializable {

    private String text = "";
    private String image = "";

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * optString does not throw on a wrong type, so the catch is reached when obj is null, and the
     * result is then a Reason with both fields empty.
     */
    public static Reason fromJson(JSONObject obj) {
        Reason data = new Reason();
        try {

            if (obj.has("text") && !obj.isNull("text")) {
                data.text = obj.optString("text", "");
            }

            if (obj.has("image") && !obj.isNull("image")) {
                data.image = obj.optString("image", "");
            }


        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return data;
    }

}
