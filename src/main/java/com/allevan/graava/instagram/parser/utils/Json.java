package com.allevan.graava.instagram.parser.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {

    /**
     * create json object from String, null otherwise.
     */
    public static JSONObject fromString(String json) {
        JSONObject jsonObject = null;
        try {
            // Malformed input is logged and gives null, so callers must check for null.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * create json object from json array at specified position, null otherwise.
     */
    public static JSONObject nodeByIndex(JSONArray array, int index) {
        JSONObject jsonObject = null;
        try {
            // An index out of range or a non-object element also gives null instead of throwing.
            jsonObject = array.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
