package com.lormetix.adn.attr;

import com.lormetix.adn.node.Size;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A size or position rule. A number is pixels (for sizes -1 and -2 mark match-parent and
 * wrap-content); "P%" is P percent of the parent's width and "P%h" of its height, either may be
 * followed by a pixel offset, as in "100%-16", which makes the rule computed.
 */
public class ValueRule {
    /**
     * A number, then optionally "%" or "%h", then optionally a signed integer offset, as in
     * "50%h+8".
     */
    public static final Pattern RULE = Pattern.compile("(-?\\d+(?:\\.\\d+)?)(%h?)?([+-]\\d+)?");

    public final double value;
    /** 0 pixels, 1 the parent's width, 2 its height. */
    public final int axis;
    public final int offset;

    public ValueRule(double value, int axis, int offset) {
        this.value = value;
        this.axis = axis;
        this.offset = offset;
    }

    /**
     * A value that is no rule resolves to 0.
     */
    public static ValueRule parse(Object raw) {
        // Numbers are pixels, so -1 and -2 pass through unchanged as the size markers.
        if (raw instanceof Number) return new ValueRule(((Number) raw).doubleValue(), 0, 0);
        Matcher matcher = RULE.matcher(String.valueOf(raw).trim());
        if (!matcher.matches()) return new ValueRule(0, 0, 0);
        // The axis is the suffix length: "%" gives 1 (width) and "%h" gives 2 (height).
        int axis = matcher.group(2) == null ? 0 : matcher.group(2).length();
        int offset = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3).replace("+", ""));
        return new ValueRule(Double.parseDouble(matcher.group(1)), axis, offset);
    }

    public float resolveFloat(Size parent) {
        if (axis == 0) return (float) value;
        // Example: "100%-16" with a parent width of 360 gives 360 - 16 = 344. A pixel rule ignores
        // its offset, so "10+5" resolves to 10.
        return (float) (value * (axis == 1 ? parent.getWidth() : parent.getHeight()) / 100) + offset;
    }

    public int resolve(Size parent) {
        // Math.round rounds halves up: 12.5 becomes 13.
        return Math.round(resolveFloat(parent));
    }

    public boolean isRelative() {
        // Relative and computed are never both true; pixel rules are neither.
        return axis != 0 && offset == 0;
    }

    public boolean isComputed() {
        return axis != 0 && offset != 0;
    }

    public double getValue() {
        return value;
    }
}
