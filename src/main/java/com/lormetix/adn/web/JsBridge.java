package com.lormetix.adn.web;

/**
 * An object exposed to a page's scripts, under its bridge name.
 */
public interface JsBridge {
    /**
     * Page scripts call through this name, so renaming it breaks them.
     */
    String getBridgeName();
}
