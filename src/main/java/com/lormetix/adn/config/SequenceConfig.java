package com.lormetix.adn.config;

import org.json.JSONObject;

/**
 * A sequence step of a template node as its JSON gives it: {"delay": ms, "values": {key: value},
 * "expressions": {key: path}}.
 */
public class SequenceConfig {
    public final JSONObject json;

    public SequenceConfig(JSONObject json) {
        // Null when the sequences element was not an object.
        this.json = json;
    }
}
