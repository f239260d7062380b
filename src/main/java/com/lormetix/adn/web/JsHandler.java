package com.lormetix.adn.web;

/**
 * A named handler of script calls, registered with a dynamic view host (WebBridge.addJsHandler).
 */
public interface JsHandler {
}
