package com.lormetix.adn.bridge;

import com.lormetix.adn.node.ViewNode;

/**
 * Records the touches on a template's nodes.
 */
public interface ClickTracker {
    void trackClick(ViewNode node, float x, float y, int action);
}
