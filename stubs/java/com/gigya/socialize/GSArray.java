/*
 * Plain stand-in for the legacy Gigya SDK (a remote sign-in and accounts service), so the app's
 * code can run here. It answers from what it is sent. Written from this app's callers.
 */
package com.gigya.socialize;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array of response data.
 */
public class GSArray {

    final JSONArray json;

    GSArray(JSONArray json) {
        this.json = json;
    }

    /** The object at index, or null when that element is not an object. */
    public GSObject getObject(int index) {
        JSONObject object = json.optJSONObject(index);
        return object == null ? null : new GSObject(object);
    }
}
