/*
 * Plain stand-in for the legacy Gigya SDK (a remote sign-in and accounts service), so the app's
 * code can run here. It answers from what it is sent. Written from this app's callers.
 */
package com.gigya.socialize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of request parameters or response data.
 */
public class GSObject {

    final JSONObject json;

    public GSObject() {
        this(new JSONObject());
    }

    GSObject(JSONObject json) {
        this.json = json;
    }

    public void put(String key, String value) {
        set(key, value);
    }

    public void put(String key, boolean value) {
        set(key, value);
    }

    public void put(String key, GSObject value) {
        set(key, value == null ? null : value.json);
    }

    public boolean containsKey(String key) {
        return json.has(key);
    }

    /** The value as a string, or null when the key is missing. */
    public String getString(String key) {
        return json.isNull(key) ? null : String.valueOf(json.opt(key));
    }

    public String getString(String key, String defaultValue) {
        return json.isNull(key) ? defaultValue : String.valueOf(json.opt(key));
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object value = json.opt(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return defaultValue;
    }

    /** The array under key, or null when there is none. */
    public GSArray getArray(String key) {
        JSONArray array = json.optJSONArray(key);
        return array == null ? null : new GSArray(array);
    }

    public String toJsonString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }

    private void set(String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
