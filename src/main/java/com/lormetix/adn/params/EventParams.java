package com.lormetix.adn.params;

import org.json.JSONObject;

/**
 * Extra fields for the subject of events (builder/ClientFactory copies them into an EventSubject).
 */
public class EventParams {
    public final JSONObject params;

    public EventParams(JSONObject params) {
        // Kept by reference, so later changes to the object show here.
        this.params = params;
    }

    public JSONObject getParams() {
        return params;
    }
}
