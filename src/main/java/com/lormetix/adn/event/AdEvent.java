package com.lormetix.adn.event;

import org.json.JSONObject;

/**
 * A record the SDK reports to the ad server, as the JSON it is sent as.
 */
public abstract class AdEvent {
    /**
     * Each subclass builds its complete record as one JSONObject.
     */
    public abstract JSONObject toJson();
}
