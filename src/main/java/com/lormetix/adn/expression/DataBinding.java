package com.lormetix.adn.expression;

import org.json.JSONArray;

/**
 * The JSON array a node follows in its data: the expression that gives it and the last result.
 */
public class DataBinding {
    public final Expression expression;
    /**
     * Volatile so a result set on one thread is seen on others; null until set.
     */
    public volatile JSONArray result;

    public DataBinding(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public JSONArray getResult() {
        return result;
    }

    public void setResult(JSONArray result) {
        this.result = result;
    }
}
