package com.lormetix.adn.node;

/**
 * An action handed to a node (ViewNode.handleAction).
 */
public interface NodeAction {
}
