package com.lormetix.adn.node;

import com.lormetix.adn.config.NodeConfig;
import com.lormetix.adn.engine.LayoutParent;
import com.lormetix.adn.expression.BindingValue;

import org.json.JSONObject;

/**
 * Whether a node is ready for data: once its view is created and it is attached. Data pushed before
 * that is held and applied on attach, as are the values bound meanwhile.
 */
public class NodeLifecycle {
    public final ViewNode node;
    public LayoutParent parent;
    public NodeConfig config;
    public boolean viewCreated;
    public boolean attached;
    public JSONObject pendingData;

    public NodeLifecycle(ViewNode node) {
        this.node = node;
    }

    public void onAttach() {
        attached = true;
        // Bound values go first, then the held data.
        node.reapplyValues();
        JSONObject data = pendingData;
        // Cleared before applying, so the same data is never applied twice.
        pendingData = null;
        if (data != null) node.applyData(data);
    }

    public void setViewCreated(boolean created) {
        viewCreated = created;
    }

    public boolean isReady() {
        return viewCreated && attached;
    }

    public void setParent(LayoutParent parent) {
        this.parent = parent;
    }

    public void applyConfig(NodeConfig config) {
        this.config = config;
    }

    /**
     * True means the data was held here and the caller must not apply it now.
     */
    public boolean interceptData(JSONObject data) {
        if (isReady()) return false;
        // Only the latest data is held; earlier data pushed before ready is replaced.
        pendingData = data;
        return true;
    }

    /**
     * A value bound before the node is ready waits in the node's values for reapplyValues.
     */
    public boolean interceptValue(String name, BindingValue value) {
        return !isReady();
    }

    public void clear() {
        // After clear, data is held again until the view is created and attached anew.
        viewCreated = false;
        attached = false;
        pendingData = null;
    }
}
