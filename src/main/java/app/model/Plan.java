/*
 * Holds a plan with a localized name and description, an image, a type, a subscribe string, an
 * active flag and an order, together with a list of Benefit entries and a list of PlanPrice
 * entries. fromJson fills the scalar fields first, then builds each nested list by calling
 * Benefit.fromJson or PlanPrice.fromJson for each array element. Catalog.fromJson calls it for
 * each entry of its packages array.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Plan implements Serializable {

    /**
     * fromJson keeps these defaults when a key is missing or null: order 0, active true, empty
     * strings, empty LocalizedText instances and empty lists.
     */
    private int order = 0;
    private boolean active = true;
    private String image = "";
    private String subscribe = "";
    private String type = "";
    private LocalizedText name = new LocalizedText();
    private LocalizedText description = new LocalizedText();
    /**
     * Both lists start empty and fromJson only appends to them, so a Plan read from JSON without
     * benefits or packages still returns non-null empty lists.
     */
    private ArrayList<Benefit> benefits = new ArrayList<>();
    /**
     * Named packages like Catalog's list, but this one holds PlanPrice entries, not Plan entries.
     */
    private ArrayList<PlanPrice> packages = new ArrayList<>();


    public void setDescription(LocalizedText description) {
        this.description = description;
    }

    public void setName(LocalizedText name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public LocalizedText getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public ArrayList<PlanPrice> getPackages() {
        return packages;
    }

    public String getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public LocalizedText getDescription() {
        return description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPackages(ArrayList<PlanPrice> packages) {
        this.packages = packages;
    }

    public ArrayList<Benefit> getBenefits() {
        return benefits;
    }

    public void setBenefits(ArrayList<Benefit> benefits) {
        this.benefits = benefits;
    }

    public void setOrder(int order) {
        this.order = order;
    }


    /**
     * All keys are read in one try block, so the first failure ends parsing. A name that is not an
     * object leaves everything after it at its default. A non-object element inside benefits stops
     * that loop and also skips packages. The exception goes to GlobalFunctions.printException, and
     * the partial Plan is returned, never null.
     */
    public static Plan fromJson(JSONObject obj) {
        Plan data = new Plan();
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

            if (obj.has("type") && !obj.isNull("type")) {
                data.type = obj.optString("type", "");
            }

            if (obj.has("subscribe") && !obj.isNull("subscribe")) {
                data.subscribe = obj.optString("subscribe", "");
            }

            if (obj.has("active") && !obj.isNull("active")) {
                data.active = obj.optBoolean("active", true);
            }

            if (obj.has("order") && !obj.isNull("order")) {
                data.order = obj.optInt("order", 0);
            }

            // Each element goes through Benefit.fromJson, which catches its own errors, so only a
            // non-object element (getJSONObject throwing here) interrupts this loop.
            if (obj.has("benefits") && !obj.isNull("benefits")) {
                JSONArray benefits = obj.getJSONArray("benefits");
                for (int i=0;i<benefits.length();i++) {
                    Benefit benefit = Benefit.fromJson(benefits.getJSONObject(i));
                    data.benefits.add(benefit);
                }
            }

            if (obj.has("packages") && !obj.isNull("packages")) {
                JSONArray packages = obj.getJSONArray("packages");
                for (int i=0;i<packages.length();i++) {
                    PlanPrice planPrice = PlanPrice.fromJson(packages.getJSONObject(i));
                    data.packages.add(planPrice);
                }
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return data;
    }

}
