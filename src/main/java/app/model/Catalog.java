/*
 * Top-level container parsed from a JSON object. Its info array becomes Benefit objects and its
 * packages array becomes Plan objects, each built by that class's fromJson and kept in array
 * order.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Catalog implements Serializable {
    ArrayList<Benefit> info = new ArrayList<>();
    ArrayList<Plan> packages = new ArrayList<>();

    public ArrayList<Benefit> getInfo() {
        return info;
    }

    public ArrayList<Plan> getPackages() {
        return packages;
    }

    public void setInfo(ArrayList<Benefit> info) {
        this.info = info;
    }

    public void setPackages(ArrayList<Plan> packages) {
        this.packages = packages;
    }


    /**
     * Parses info before packages inside one try block. If an info element is not a JSON object,
     * getJSONObject throws and the loop stops with the items added so far. The packages key is
     * then never read, so the returned Catalog has an empty package list.
     */
    public static Catalog fromJson(JSONObject obj) {
        Catalog data = new Catalog();
        try {

            if (obj.has("info") && !obj.isNull("info")) {
                JSONArray info = obj.getJSONArray("info");
                for (int i=0;i<info.length();i++) {
                    Benefit benefit = Benefit.fromJson(info.getJSONObject(i));
                    data.info.add(benefit);
                }
            }

            if (obj.has("packages") && !obj.isNull("packages")) {
                JSONArray packages = obj.getJSONArray("packages");
                for (int i=0;i<packages.length();i++) {
                    Plan plan = Plan.fromJson(packages.getJSONObject(i));
                    data.packages.add(plan);
                }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return data;
    }


}
