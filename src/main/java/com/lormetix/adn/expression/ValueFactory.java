package com.lormetix.adn.expression;

/**
 * Turns raw values into binding values, and a template's expression sources into expressions.
 */
public abstract class ValueFactory {
    public static BindingValue toValue(Object raw) {
        // An existing BindingValue is returned as is, not wrapped again.
        return raw instanceof BindingValue ? (BindingValue) raw : new BindingValue(raw);
    }

    /**
     * A string is a path, or a text with paths in braces; anything else gives no expression.
     */
    public static Expression toExpression(Object source) {
        if (!(source instanceof String) || ((String) source).isEmpty()) return null;
        String text = (String) source;
        // Any "{" makes a group; one without a full {path} has no members and evaluates to its own
        // text.
        return text.contains("{") ? new ObservableGroup(text) : new Expression(text);
    }
}
