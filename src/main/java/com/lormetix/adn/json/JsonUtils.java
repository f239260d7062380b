package com.lormetix.adn.json;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {
    /**
     * A deep copy, which the caller may change freely; null for null.
     */
    public static JSONObject copyOf(JSONObject source) {
        if (source == null) {
            return null;
        }
        try {
            // Copied through JSON text, so numbers come back as parsing reads them; a long such as
            // 5L returns as an Integer.
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
