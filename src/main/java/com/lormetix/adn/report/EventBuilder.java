package com.lormetix.adn.report;

import com.lormetix.adn.json.EventStore;

import org.json.JSONObject;

/**
 * The detail values of one event, as key-value pairs; the event/*Builder classes add typed
 * setters. A null value removes the key.
 */
public class EventBuilder {
    public final EventStore values = new EventStore();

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
