package com.lormetix.adn.bridge;

import android.content.Context;
import android.view.View;

import com.lormetix.adn.binding.BindingHub;
import com.lormetix.adn.config.NodeConfig;
import com.lormetix.adn.engine.LayoutParent;
import com.lormetix.adn.interaction.TouchPoint;
import com.lormetix.adn.node.NodeListenerBase;
import com.lormetix.adn.node.ViewNode;
import com.lormetix.adn.resource.ResourceContext;
import com.lormetix.adn.text.DefaultTextPropertyHandler;
import com.lormetix.adn.web.ComponentRef;
import com.lormetix.adn.web.JsBridge;
import com.lormetix.adn.web.JsHandler;
import com.lormetix.adn.web.HostSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The host of a dynamic view template (the WebBridge implementation): render turns the template's
 * node config into nodes and their views, dispatchJson pushes data into them (through the binding
 * hub while bindings are enabled), and touches on the nodes go through the listener proxy to the
 * listener, and are recorded here. JS bridges, handlers and URLs handed to it are not kept (nothing
 * reads them), and its state and status are always 0.
 */
public class DynamicViewHost implements WebBridge, ClickTracker {
    /**
     * Node types by name, shared by every host; inflate leaves out a node whose type is not a key
     * here.
     */
    public static final Map<String, ViewNode.NodeProvider> PROVIDERS = new ConcurrentHashMap<>();

    static {
        PROVIDERS.put("container", new LayoutParent.Factory());
        PROVIDERS.put("text", new DefaultTextPropertyHandler.Factory());
    }

    public final HostSettings settings = new HostSettings();
    public final BindingHub tracker = new BindingHub();
    public final ListenerProxy proxy = new ListenerProxy(this);
    public final List<TouchPoint> touches = new CopyOnWriteArrayList<>();
    public ResourceContext template;
    public ViewNode root;
    public int mode;

    public DynamicViewHost(Context context) {
        this.template = new ResourceContext(context);
    }

    /**
     * Returns null when the top node's type is unknown, and the host then has no root.
     */
    public ViewNode render(JSONObject template) {
        setWebClient(inflate(NodeConfig.parse(template), null));
        return root;
    }

    /**
     * A node of an unknown type is left out, with its children.
     */
    public ViewNode inflate(NodeConfig config, LayoutParent parent) {
        ViewNode.NodeProvider provider = PROVIDERS.get(config.type);
        if (provider == null) return null;
        ViewNode node = provider.getNode();
        // Host and parent are set before the config is applied, and the view is made before
        // updateConfig, bindings and attach.
        node.setHost(this);
        node.setParent(parent);
        node.applyConfig(config);
        node.initView();
        node.updateConfig(config);
        node.applyBindings();
        node.attach();
        node.setNodeCallback(proxy);
        // Children are inflated only after their parent node is attached and has its callback.
        if (node instanceof LayoutParent && config.children != null) {
            for (NodeConfig childConfig : config.children) {
                ViewNode child = inflate(childConfig, (LayoutParent) node);
                // A child of unknown type comes back null and is skipped, so addChild never gets
                // null.
                if (child != null) ((LayoutParent) node).addChild(child);
            }
        }
        return node;
    }

    @Override
    public void dispatchJson(JSONObject data) {
        // While bindings are enabled, data goes only to the hub and never straight to the root;
        // otherwise it is dropped until render has set a root.
        if (BindingHub.isEnabled()) {
            tracker.dispatch(data);
        } else if (root != null) {
            root.applyData(data);
        }
    }

    @Override
    public void onEvent(String eventId, JSONObject json) {
        // The event id is not used; every event's payload is dispatched as data.
        dispatchJson(json);
    }

    @Override
    public void trackClick(ViewNode node, float x, float y, int action) {
        // Only the point and action are kept, not the node; the list allows adds and reads on
        // different threads.
        touches.add(new TouchPoint(x, y, action));
    }

    @Override
    public HostSettings getSettings() {
        return settings;
    }

    /**
     * This host registers no components.
     */
    @Override
    public ComponentRef getComponent(String name) {
        return null;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void setTemplate(ResourceContext template) {
        this.template = template;
    }

    @Override
    public void setListener(NodeListenerBase listener) {
        proxy.setListener(listener);
    }

    @Override
    public void setWebClient(ViewNode webClient) {
        this.root = webClient;
    }

    @Override
    public void addJsBridge(String componentId, JsBridge bridge) {
    }

    @Override
    public void addJsHandler(String name, JsHandler handler) {
    }

    @Override
    public int getRenderType() {
        return mode;
    }

    @Override
    public void loadUrl(String url) {
    }

    @Override
    public ResourceContext getTemplate() {
        return template;
    }

    @Override
    public void clear() {
        // The root is cleared but kept, so getView and getWebClient still return it.
        if (root != null) root.clear();
        tracker.reset();
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public String getCurrentUrl() {
        return null;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public View getView() {
        // Null until render has produced a root.
        return root == null ? null : root.getView();
    }

    @Override
    public ViewNode getWebClient() {
        return root;
    }

    @Override
    public BindingHub getTracker() {
        return tracker;
    }
}
