package com.lormetix.adn.binding;

import com.lormetix.adn.config.JsonArrayListener;
import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.node.ViewNode;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayBinding extends Binding {

    public JsonArrayBinding(ViewNode node, Expression source, JsonArrayListener argument) {
        super(node, source, argument);
    }

    @Override
    public void onChanged(BindingHub source) {
        // The whole bound expression is evaluated, not just the leaf whose value changed.
        Object value = this.source.evaluate(source);
        // Serialize the value and parse it as a JSON array; a missing value ("null") is no array.
        String json = String.valueOf(value);
        try {
            JSONArray array = new JSONArray(json);
            ((JsonArrayListener) argument).onArray(array);
        } catch (JSONException ignore) {
        }
    }
}
