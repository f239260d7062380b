package com.lormetix.adn.web;

/**
 * A named component of a dynamic view host (WebBridge.getComponent).
 */
public interface ComponentRef {
}
