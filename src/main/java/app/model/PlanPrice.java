/*
 * Holds one priced option of a plan: a price, a currency, a duration as a number and as display
 * text, an order, a package id and an androidPurchase string. Plan.fromJson builds one for each
 * element of a plan's packages array.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONObject;

public class PlanPrice implements Serializable {

    private int order = 0;
    /**
     * price is an int, so optInt truncates a fractional JSON value (4.99 is stored as 4), and a
     * non-numeric string falls back to 0.
     */
    private int price = 0;
    private int duration = 0;
    private String currency = "";
    private String durationText = "";
    private String androidPurchase = "";
    /**
     * Filled from the JSON key packageID, whose capitalization differs from the field name.
     */
    private String packageId = "";


    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDurationText() {
        return durationText;
    }

    public int getOrder() {
        return order;
    }

    public String getPackageId() {
        return packageId;
    }

    public int getPrice() {
        return price;
    }

    public String getAndroidPurchase() {
        return androidPurchase;
    }

    public String getCurrency() {
        return currency;
    }

    public int getDuration() {
        return duration;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setAndroidPurchase(String androidPurchase) {
        this.androidPurchase = androidPurchase;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }


    /**
     * Each key is read only when present and non-null, and optString and optInt return their
     * fallback instead of throwing on a wrong type. The catch is therefore hit when obj itself is
     * null: the first has call throws a NullPointerException, and an all-default PlanPrice is
     * returned.
     */
    public static PlanPrice fromJson(JSONObject obj) {
        PlanPrice data = new PlanPrice();
        try {

            if (obj.has("currency") && !obj.isNull("currency")) {
                data.currency = obj.optString("currency", "");
            }

            if (obj.has("durationText") && !obj.isNull("durationText")) {
                data.durationText = obj.optString("durationText", "");
            }

            if (obj.has("androidPurchase") && !obj.isNull("androidPurchase")) {
                data.androidPurchase = obj.optString("androidPurchase", "");
            }

            if (obj.has("packageID") && !obj.isNull("packageID")) {
                data.packageId = obj.optString("packageID", "");
            }


            if (obj.has("order") && !obj.isNull("order")) {
                data.order = obj.optInt("order", 0);
            }

            if (obj.has("price") && !obj.isNull("price")) {
                data.price = obj.optInt("price", 0);
            }

            if (obj.has("duration") && !obj.isNull("duration")) {
                data.duration = obj.optInt("duration", 0);
            }


        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return data;
    }

}
