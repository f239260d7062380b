package com.lormetix.adn.node;

/**
 * A view built for a node, which it calls back for layout, drawing and state.
 */
public interface NodeHost {
    /**
     * Gives the view the node it calls back into.
     */
    void setViewNode(ViewNode node);
}
