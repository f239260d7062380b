package com.lormetix.adn.binding;

import com.lormetix.adn.expression.Expression;

/**
 * Supplies the current value held for a bound expression.
 */
public interface ValueSource {
    Object getValue(Expression expression);

}
