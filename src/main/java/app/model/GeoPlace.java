/*
 * Turns one geocoding result in JSON into a place with a comma-joined address, a region, a country
 * and coordinates. fromJson walks address_components in array order, checking each component's
 * types to decide where its long_name goes. Afterwards it picks the address, falling back to
 * region and then country, and finally reads geometry.location. Fields not found keep their
 * defaults: empty strings, and 0.0 for latitude and longitude.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geolocation response holder
 */

public class GeoPlace implements Serializable {
    private String placeId = "";
    private String address = "";
    private String region = "";
    private String country = "";
    private double latitude;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public String getPlaceId() {
        return placeId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public static GeoPlace fromJson(JSONObject jsonObject) {
        GeoPlace geoPlace = new GeoPlace();
        JSONArray jsonArray;

        try {
            StringBuilder address = new StringBuilder();

            if (jsonObject.has("address_components") && !jsonObject.isNull("address_components")) {
                jsonArray = jsonObject.getJSONArray("address_components");

                // Example: components route "Main St", locality "Springfield",
                // administrative_area_level_1 "North" and country "Land" give address "Main St,
                // Springfield", region "North" and country "Land".
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject addressJson = jsonArray.getJSONObject(i);
                    // A component without long_name contributes the empty string wherever its type
                    // sends it.
                    String longName = "";

                    if (addressJson.has("long_name") && !addressJson.isNull("long_name")) {
                        longName = addressJson.getString("long_name");
                    }

                    if (addressJson.has("types") && !addressJson.isNull("types")) {
                        JSONArray typesArray = addressJson.getJSONArray("types");

                        // Types are compared in lower case. A matched country, route, neighborhood
                        // or locality type ends the scan for this component, so a component fills
                        // at most one slot.
                        for (int j = 0; j < typesArray.length(); ++j) {
                            if (typesArray.getString(j).toLowerCase().equals("country")) {
                                // A later country component overwrites an earlier one.
                                geoPlace.setCountry(longName);
                                break;
                            } else if (typesArray.getString(j).toLowerCase().equals("route")) {
                                // The separator goes in only once the builder holds text, so the
                                // first part has no leading comma.
                                if (address.length() > 0) {
                                    address.append(", ");
                                }

                                address.append(longName);
                                break;
                            } else if (typesArray.getString(j).toLowerCase().equals("neighborhood")) {
                                if (address.length() > 0) {
                                    address.append(", ");
                                }

                                address.append(longName);
                                break;
                            } else if (typesArray.getString(j).toLowerCase().equals("locality")) {
                                if (address.length() > 0) {
                                    address.append(", ");
                                }

                                address.append(longName);
                                break;
                            } else if (typesArray.getString(j).toLowerCase().equals("administrative_area_level_4")) {
                                // Region keeps the first administrative area met in array order,
                                // whatever its level. When region is already set, the component is
                                // not consumed here and the scan goes on to its next type.
                                if (geoPlace.getRegion().isEmpty()) {
                                    geoPlace.setRegion(longName);
                                    break;
                                }
                            } else if (typesArray.getString(j).toLowerCase().equals("administrative_area_level_3")) {
                                if (geoPlace.getRegion().isEmpty()) {
                                    geoPlace.setRegion(longName);
                                    break;
                                }
                            } else if (typesArray.getString(j).toLowerCase().equals("administrative_area_level_2")) {
                                if (geoPlace.getRegion().isEmpty()) {
                                    geoPlace.setRegion(longName);
                                    break;
                                }
                            } else if (typesArray.getString(j).toLowerCase().equals("administrative_area_level_1")) {
                                if (geoPlace.getRegion().isEmpty()) {
                                    geoPlace.setRegion(longName);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Fallback order: the joined parts, else region, else country. With none of them the
            // address stays empty.
            if (address.length() == 0) {
                if (geoPlace.getRegion().isEmpty()) {
                    geoPlace.setAddress(geoPlace.getCountry());
                } else {
                    geoPlace.setAddress(geoPlace.getRegion());
                }
            } else {
                geoPlace.setAddress(address.toString());
            }

            if (jsonObject.has("geometry") && !jsonObject.isNull("geometry")) {
                // jsonObject is reassigned as the code descends, so after this block it no longer
                // refers to the whole result.
                jsonObject = jsonObject.getJSONObject("geometry");
                if (jsonObject.has("location") && !jsonObject.isNull("location")) {
                    jsonObject = jsonObject.getJSONObject("location");

                    if (jsonObject.has("lat") && !jsonObject.isNull("lat")) {
                        // getDouble accepts a number or a numeric string and throws otherwise. The
                        // catch then swallows the error, and address and region are already set by
                        // that point.
                        geoPlace.setLatitude(jsonObject.getDouble("lat"));
                    }

                    if (jsonObject.has("lng") && !jsonObject.isNull("lng")) {
                        geoPlace.setLongitude(jsonObject.getDouble("lng"));
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends parsing early and whatever was set before it is returned. If it
            // struck inside the component loop, the address fallback never ran.
            GlobalFunctions.printException(e);
        }
        return geoPlace;
    }
}
