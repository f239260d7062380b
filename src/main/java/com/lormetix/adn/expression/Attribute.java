package com.lormetix.adn.expression;

import android.graphics.Color;

import com.lormetix.adn.attr.ValueRule;

import org.json.JSONObject;

/**
 * An attribute value as a template gives it: a number, a boolean, an array, or a string (a colour
 * "#AARRGGBB", a size rule such as "50%", a name or a text).
 */
public class Attribute {
    public final Object value;

    public Attribute(Object value) {
        this.value = value;
    }

    public int getInt() {
        // true counts as 1, false as 0.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        String text = toString().trim();
        try {
            // A leading # parses as a colour packed into an int; other text as a number cut toward
            // zero, "12.9" to 12 and "-1.5" to -1.
            return text.startsWith("#") ? Color.parseColor(text) : (int) Double.parseDouble(text);
        } catch (RuntimeException e) {
            // Text that won't parse gives 0, including "null" from a null value.
            return 0;
        }
    }

    public float getFloat(JSONObject... data) {
        if (value instanceof Number) return ((Number) value).floatValue();
        try {
            // Colours aren't read here: "#FF0000" gives 0.
            return Float.parseFloat(toString().trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public ValueRule getRule() {
        return ValueRule.parse(value);
    }

    public ValueRule getDimension() {
        return getRule();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
