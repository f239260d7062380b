package com.lormetix.adn.expression;

import com.lormetix.adn.binding.ValueSource;

import org.json.JSONObject;

/**
 * A value read from a template's data: a dotted path such as "offer.title", looked up in the data
 * objects given, the first one holding it wins. Each node evaluates its own copy; attach and detach
 * count the bindings registered on it.
 */
public class Expression {
    public final String path;
    public int attached;

    public Expression(String path) {
        this.path = path;
    }

    public Expression copy() {
        // Only the path is copied; the copy starts with no bindings attached.
        return new Expression(path);
    }

    public Object evaluate(JSONObject... data) {
        // Scopes are tried in order; JSON null counts as missing, so a later scope can supply the
        // value.
        for (JSONObject scope : data) {
            Object value = scope;
            for (String key : path.split("\\.")) {
                // A step through a non-object gives null: "a.b" where a is a string.
                value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            }
            if (value != null && value != JSONObject.NULL) return value;
        }
        return null;
    }

    /**
     * The value the source holds for this expression.
     */
    public Object evaluate(ValueSource source) {
        return source.getValue(this);
    }

    public int attach() {
        // Returns the new count, 1 for the first binding.
        return ++attached;
    }

    public void detach() {
        // Never goes below zero; an extra detach has no effect.
        if (attached > 0) attached--;
    }

    public void release() {
        attached = 0;
    }
}
