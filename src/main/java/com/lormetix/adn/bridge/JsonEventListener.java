/*
 * Callback contract for receiving an event id with its JSON payload.
 */
package com.lormetix.adn.bridge;

import org.json.JSONObject;

public interface JsonEventListener {
    void onEvent(String eventId, JSONObject json);
}
