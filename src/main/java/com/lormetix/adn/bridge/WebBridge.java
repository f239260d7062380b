/*
 * Defines the contract for a web-backed view host. The host is configured with a template, mode,
 * listener and client node, and is extended from JS through registered bridges and handlers. It is
 * driven by URL loads and pushed JSON and can be queried for its state. Through JsonEventListener
 * it also receives id-tagged JSON events.
 */
package com.lormetix.adn.bridge;

import android.view.View;

import com.lormetix.adn.web.ComponentRef;
import com.lormetix.adn.web.JsHandler;
import com.lormetix.adn.web.HostSettings;
import com.lormetix.adn.resource.ResourceContext;
import com.lormetix.adn.binding.BindingHub;
import com.lormetix.adn.web.JsBridge;
import com.lormetix.adn.node.NodeListenerBase;
import com.lormetix.adn.node.ViewNode;

import org.json.JSONObject;

public interface WebBridge extends JsonEventListener {

    HostSettings getSettings();

    ComponentRef getComponent(String name);

    void setMode(int mode);

    void setTemplate(ResourceContext template);

    void setListener(NodeListenerBase listener);

    void setWebClient(ViewNode webClient);

    void addJsBridge(String componentId, JsBridge bridge);

    void addJsHandler(String name, JsHandler handler);

    void dispatchJson(JSONObject data);

    int getRenderType();

    void loadUrl(String url);

    ResourceContext getTemplate();

    void clear();

    int getState();

    String getCurrentUrl();

    int getStatus();

    View getView();

    ViewNode getWebClient();

    BindingHub getTracker();

}
