/*
 * Holds one benefit entry: a localized name and description, an image string, an active flag and a
 * sort order. fromJson builds it from a JSON object, and Catalog.fromJson calls it for each
 * element of its info array while Plan.fromJson calls it for each element of its benefits array.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONObject;

public class Benefit implements Serializable {

    /**
     * fromJson keeps these defaults whenever a key is missing or null: order 0, active true, an
     * empty image, and fresh LocalizedText instances whose texts stay null.
     */
    private int order = 0;
    private boolean active = true;
    private String image = "";
    private LocalizedText name = new LocalizedText();
    private LocalizedText description = new LocalizedText();

    public LocalizedText getDescription() {
        return description;
    }

    public void setName(LocalizedText name) {
        this.name = name;
    }

    public LocalizedText getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public boolean isActive() {
        return active;
    }

    public void setDescription(LocalizedText description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Reads each key only when it is present and non-null, so absent keys keep the field defaults.
     * A name or description that is not a JSON object makes getJSONObject throw. The catch passes
     * the exception to GlobalFunctions.printException and still returns the partly filled Benefit,
     * with every later key left at its default.
     */
    public static Benefit fromJson(JSONObject obj) {
        Benefit data = new Benefit();
        try {

            if (obj.has("name") && !obj.isNull("name")) {
                data.name = LocalizedText.fromJson(obj.getJSONObject("name"));
            }

            if (obj.has("description") && !obj.isNull("description")) {
                data.description = LocalizedText.fromJson(obj.getJSONObject("description"));
            }

            if (obj.has("image") && !obj.isNull("image")) {
                data.image = obj.optString("image", "");
            }

            if (obj.has("active") && !obj.isNull("active")) {
                data.active = obj.optBoolean("active", true);
            }

            if (obj.has("order") && !obj.isNull("order")) {
                data.order = obj.optInt("order", 0);
            }


        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return data;
    }

}
