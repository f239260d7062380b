package com.lormetix.adn.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object being built or read: request bodies and event records are put together with
 * {@link #put}, server texts are parsed by the String constructor. Putting null removes the key,
 * so a section that is turned off leaves no trace in the body.
 */
public class JsonBuilder {
    public final JSONObject json;
    /**
     * False when the text given to the String constructor was not a JSON object.
     */
    public final boolean parsed;

    public JsonBuilder() {
        this(new JSONObject());
    }

    /**
     * Wraps the object itself; puts change it.
     */
    public JsonBuilder(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
        // A null object gives an empty one with parsed false, so getJson returns null for it as
        // well.
        this.parsed = json != null;
    }

    public JsonBuilder(String text) {
        JSONObject value = null;
        // Null or empty text also gives an empty object and parsed false.
        if (text != null && !text.isEmpty()) {
            try {
                // Malformed text or text that is not an object, such as an array, fails here.
                value = new JSONObject(text);
            } catch (JSONException ignored) {
            }
        }
        this.json = value != null ? value : new JSONObject();
        this.parsed = value != null;
    }

    /**
     * Sets the key; a null value removes it. Values JSON can't hold (NaN, infinity) are left out.
     */
    public JsonBuilder put(String key, Object value) {
        try {
            // A JSONException from put is dropped: the object stays as it was and chaining goes
            // on.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    /**
     * The object built so far; never null.
     */
    public JSONObject build() {
        // The same object each time, not a copy; later puts show in what was returned.
        return json;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * The object, or null when the text it was made from did not parse.
     */
    public JSONObject getJson() {
        // With an empty or unparsable text source this is null, while build still gives an empty
        // object.
        return parsed ? json : null;
    }

    public JSONObject parse() {
        return getJson();
    }
}
