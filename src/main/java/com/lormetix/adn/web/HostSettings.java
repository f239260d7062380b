package com.lormetix.adn.web;

import com.lormetix.adn.config.JsonArrayListener;
import com.lormetix.adn.node.ViewNode;

/**
 * Settings of a dynamic view host: a node attached to it gets a data binding for each JSON array it
 * listens to.
 */
public class HostSettings {
    public void register(JsonArrayListener[] listeners, ViewNode node) {
        // A null array adds nothing; a null node fails only once there is a listener to add.
        if (listeners == null) return;
        for (JsonArrayListener listener : listeners) node.addRuleBinding(listener);
    }
}
