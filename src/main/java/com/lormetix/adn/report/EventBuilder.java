package com.lormetix.adn.report;

import com.lormetix.adn.json.JsonBuilder;

import org.json.JSONObject;

/**
 * The detail values of one event, as key-value pairs; the event/*Builder classes add typed
 * setters. A null value removes the key.
 */
public class EventBuilder {
    public final JsonBuilder values = new JsonBuilder();

    /**
     * Returns the builder so calls chain, as in put("a", 1).put("b", 2).
     */
    public EventBuilder put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public JSONObject toJson() {
        return values.build();
    }

    @Override
    public String toString() {
        return values.build().toString();
    }
}
