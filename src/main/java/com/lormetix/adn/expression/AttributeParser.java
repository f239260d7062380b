package com.lormetix.adn.expression;

import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;

import com.lormetix.adn.node.Size;

import java.util.Map;

import org.json.JSONArray;

/**
 * Reads attribute values into what view properties take. Names in a value are looked up in the
 * template's resolver (named values) or palette (named colours). A callback is not called when the
 * value doesn't fit.
 */
public abstract class AttributeParser {
    public interface IntCallback {
        void onValue(int value);
    }

    public interface ObjectArrayCallback {
        void onValue(Object[] values);
    }

    public static void resolveInt(Attribute attr, Map<String, Object> resolver, IntCallback callback) {
        // The attribute's text is tried first as a name in resolver. The result must still be a
        // number, # text or decimal text: "12.5" calls with 12, "abc" makes no call.
        Object value = resolver != null && resolver.containsKey(attr.toString()) ? resolver.get(attr.toString()) : attr.value;
        if (value instanceof Number || value instanceof String && ((String) value).matches("#\\p{XDigit}+|-?\\d+(\\.\\d+)?")) {
            callback.onValue(new Attribute(value).getInt());
        }
    }

    public static void resolveArgs(Attribute attr, Map<String, Object> resolver, ObjectArrayCallback callback) {
        // toArray always builds a new array, so replacing names leaves attr unchanged.
        Object[] args = toArray(attr.value);
        // No call for a value that isn't an array, a number or non-empty text.
        if (args == null) return;
        for (int i = 0; i < args.length; i++) {
            // Only whole entries are looked up by name; nulls and non-strings stay as they are.
            if (resolver != null && args[i] instanceof String && resolver.containsKey(args[i])) args[i] = resolver.get(args[i]);
        }
        callback.onValue(args);
    }

    public static int toInt(Attribute attr) {
        return attr.getInt();
    }

    /**
     * The array's size rules resolved against size; other entries stay as they are.
     */
    public static Object[] toArgs(Attribute attr, Size size) {
        Object[] args = toArray(attr.value);
        for (int i = 0; args != null && i < args.length; i++) {
            // Text without %, even "12", stays a string; numbers and % texts become floats against
            // size.
            if (args[i] instanceof Number || args[i] instanceof String && ((String) args[i]).contains("%")) {
                args[i] = new Attribute(args[i]).getRule().resolveFloat(size);
            }
        }
        // Null when toArray gives null.
        return args;
    }

    public static Pair<Float, Float> toTranslation(Attribute attr) {
        return toPair(attr);
    }

    public static Pair<Float, Float> toScale(Attribute attr) {
        return toPair(attr);
    }

    public static float toFloat(Attribute attr, Size size) {
        return attr.getRule().resolveFloat(size);
    }

    public static int[] toIntArray(Attribute attr) {
        Object[] items = toArray(attr.value);
        if (items == null) return null;
        int[] values = new int[items.length];
        // Each entry goes through getInt: "#FF0000" a colour, "3.7" 3, null or other text 0.
        for (int i = 0; i < items.length; i++) values[i] = new Attribute(items[i]).getInt();
        return values;
    }

    /**
     * A number, or names joined by "|" such as "center_vertical|left".
     */
    public static int parseGravity(Attribute attr) {
        // A number is taken as raw Gravity bits.
        if (attr.value instanceof Number) return attr.getInt();
        int gravity = 0;
        for (String name : attr.toString().split("\\|")) {
            switch (name.trim()) {
                case "left": gravity |= Gravity.LEFT; break;
                case "right": gravity |= Gravity.RIGHT; break;
                case "top": gravity |= Gravity.TOP; break;
                case "bottom": gravity |= Gravity.BOTTOM; break;
                case "center": gravity |= Gravity.CENTER; break;
                case "center_vertical": gravity |= Gravity.CENTER_VERTICAL; break;
                case "center_horizontal": gravity |= Gravity.CENTER_HORIZONTAL; break;
                // Unknown names are dropped: "left|foo" gives Gravity.LEFT, text with no known
                // name 0.
                default: break;
            }
        }
        return gravity;
    }

    public static void parseColor(Attribute attr, Map<String, Integer> palette, IntCallback callback) {
        // A palette name wins over parsing, so it can shadow a literal colour text.
        Integer named = palette == null ? null : palette.get(attr.toString());
        if (named != null) {
            callback.onValue(named);
        } else if (attr.value instanceof Number) {
            callback.onValue(attr.getInt());
        } else {
            // An unknown colour name or malformed # text makes no call.
            try {
                callback.onValue(Color.parseColor(attr.toString().trim()));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * A JSON array, a text of comma-separated items, or one number; else null.
     */
    public static Object[] toArray(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] items = new Object[array.length()];
            // JSON null entries become Java null, not JSONObject.NULL.
            for (int i = 0; i < items.length; i++) items[i] = array.isNull(i) ? null : array.opt(i);
            return items;
        }
        if (value instanceof Number) return new Object[]{value};
        // Spaces around commas are dropped: "1, 2 ,3" gives "1", "2", "3". Empty text gives null.
        if (value instanceof String && !((String) value).isEmpty()) return ((String) value).split("\\s*,\\s*");
        return null;
    }

    /**
     * Two values x, y (either may be null, leaving it unchanged), or one for both.
     */
    public static Pair<Float, Float> toPair(Attribute attr) {
        Object[] items = toArray(attr.value);
        // None or more than two values gives null.
        if (items == null || items.length == 0 || items.length > 2) return null;
        // One value serves as both x and y: "2" gives (2, 2).
        Object second = items[items.length - 1];
        // A JSON null entry stays null; text that isn't a number gives 0, not null.
        return new Pair<>(items[0] == null ? null : new Attribute(items[0]).getFloat(),
                second == null ? null : new Attribute(second).getFloat());
    }
}
