package com.lormetix.adn.expression;

/**
 * A value evaluated for a node's binding; two are equal when their texts are.
 */
public class BindingValue extends Attribute {
    public BindingValue(Object value) {
        super(value);
    }

    @Override
    public boolean equals(Object other) {
        // Compared by text, so the number 1 equals the string "1"; hashCode uses the same text.
        return other instanceof BindingValue && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
