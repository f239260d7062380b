package com.lormetix.adn.config;

import com.lormetix.adn.expression.Attribute;
import com.lormetix.adn.expression.AttributeParser;
import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.expression.ValueFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One node of a dynamic view template, read from its JSON: {"name", "type" (container, text),
 * "margin" and "padding" ([left, top, right, bottom] or one value), "attributes" and "bindings"
 * ({id: value}), "expressions" ({id: data path}), "rules", "sequences", "listeners" ([{"source",
 * "default"}]) and "children"}.
 */
public class NodeConfig {
    public String name;
    public String type;
    public int[] margin;
    public int[] padding;
    public RuleConfig[] rules;
    public SequenceConfig[] sequences;
    public Map<String, Expression> expressions;
    public Map<String, Attribute> attributes;
    public Map<String, Attribute> bindings;
    public JsonArrayListener[] listeners;
    public NodeConfig[] children;

    public static NodeConfig parse(JSONObject json) {
        NodeConfig config = new NodeConfig();
        // A missing type gives "", which no provider has, so the node is left out.
        config.name = json.optString("name");
        config.type = json.optString("type");
        config.margin = AttributeParser.toIntArray(new Attribute(json.opt("margin")));
        config.padding = AttributeParser.toIntArray(new Attribute(json.opt("padding")));
        config.attributes = map(json.optJSONObject("attributes"), Attribute::new);
        config.bindings = map(json.optJSONObject("bindings"), Attribute::new);
        // An expression whose value yields null is not in the map.
        config.expressions = map(json.optJSONObject("expressions"), ValueFactory::toExpression);
        config.rules = array(json.optJSONArray("rules"), RuleConfig[]::new, RuleConfig::new);
        config.sequences = array(json.optJSONArray("sequences"), SequenceConfig[]::new, SequenceConfig::new);
        config.listeners = array(json.optJSONArray("listeners"), JsonArrayListener[]::new,
                item -> new JsonArrayListener(item.opt("source"), item.optJSONArray("default")));
        // Recursion goes as deep as the template nests.
        config.children = array(json.optJSONArray("children"), NodeConfig[]::new, NodeConfig::parse);
        return config;
    }

    /**
     * Entries whose value gives nothing are left out.
     */
    public static <T> Map<String, T> map(JSONObject json, Function<Object, T> item) {
        // A missing key or a non-object value gives null, not an empty map; array does the same.
        if (json == null) return null;
        Map<String, T> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            T value = item.apply(json.opt(key));
            if (value != null) map.put(key, value);
        }
        return map;
    }

    public static <T> T[] array(JSONArray json, IntFunction<T[]> make, Function<JSONObject, T> item) {
        if (json == null) return null;
        T[] items = make.apply(json.length());
        // An element that is not an object is handed to item as null, and the slot keeps whatever
        // item returns.
        for (int i = 0; i < items.length; i++) items[i] = item.apply(json.optJSONObject(i));
        return items;
    }
}
