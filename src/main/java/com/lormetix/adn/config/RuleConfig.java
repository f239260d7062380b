package com.lormetix.adn.config;

import org.json.JSONObject;

/**
 * A rule of a template node as its JSON gives it: {"type", "enabled", "expressions": {key: path}}.
 */
public class RuleConfig {
    public final JSONObject json;

    public RuleConfig(JSONObject json) {
        // Null when the rules element was not an object.
        this.json = json;
    }
}
