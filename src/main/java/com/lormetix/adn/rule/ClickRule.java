package com.lormetix.adn.rule;

import com.lormetix.adn.binding.BindingHub;
import com.lormetix.adn.bridge.WebBridge;
import com.lormetix.adn.config.NodeConfig;
import com.lormetix.adn.config.RuleConfig;
import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.expression.ValueFactory;
import com.lormetix.adn.node.ViewNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A click rule of a node: while its "enabled" value is not 0 or false, the node's touches go to the
 * node callback (RuleRenderer). Its values come from its config, and from the data through its
 * expressions: pushed into the node, or through the binding hub.
 */
public class ClickRule {
    public final Map<String, Object> values = new ConcurrentHashMap<>();
    public final Map<String, Expression> expressions;
    public ViewNode node;

    public ClickRule(RuleConfig config) {
        this.expressions = NodeConfig.map(config.json.optJSONObject("expressions"), ValueFactory::toExpression);
        // If the config has no "enabled" value, nothing is stored and the rule counts as enabled.
        setValue("enabled", config.json.opt("enabled"));
    }

    public void bind(WebBridge host, ViewNode node) {
        this.node = node;
        // Without the hub, values change only through onData.
        if (expressions == null || !BindingHub.isEnabled()) return;
        for (Map.Entry<String, Expression> entry : expressions.entrySet()) {
            host.getTracker().bindDestination(node, entry.getValue(), this, entry.getKey());
        }
    }

    public void onData(JSONObject data) {
        if (expressions == null) return;
        for (Map.Entry<String, Expression> entry : expressions.entrySet()) {
            setValue(entry.getKey(), entry.getValue().evaluate(data));
        }
    }

    public void setValue(String key, Object value) {
        // A null never overwrites, so an expression that gives null keeps the earlier value.
        if (value != null) values.put(key, value);
    }

    public boolean isEnabled() {
        Object enabled = values.get("enabled");
        // Only the texts "0" and "false" disable the rule. An Integer 0 and a Boolean false both
        // match, while 0.0 or "no" leave it enabled.
        return enabled == null || !"0".equals(enabled.toString()) && !"false".equals(enabled.toString());
    }

    public void release() {
        // Drops only the node. Values and expressions stay.
        node = null;
    }
}
