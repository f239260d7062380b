package com.lormetix.adn.node;

import com.lormetix.adn.expression.Attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named attributes of a node that no view property or layout value takes, kept as its state.
 */
public class StateStore {
    public final Map<String, Attribute> states = new ConcurrentHashMap<>();

    public boolean applyAttribute(String name, Attribute attribute) {
        // Always accepted: a later attribute for the same name replaces the earlier one. A null
        // name or attribute throws, since ConcurrentHashMap takes no nulls.
        states.put(name, attribute);
        return true;
    }
}
