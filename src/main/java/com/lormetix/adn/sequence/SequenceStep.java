package com.lormetix.adn.sequence;

import com.lormetix.adn.binding.BindingHub;
import com.lormetix.adn.bridge.WebBridge;
import com.lormetix.adn.config.NodeConfig;
import com.lormetix.adn.config.SequenceConfig;
import com.lormetix.adn.expression.Attribute;
import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.expression.ValueFactory;
import com.lormetix.adn.node.ViewNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * One step of a node's sequence: its delay from the start, and the values it brings, from its
 * config and from the data through its expressions (pushed into the node, or through the binding
 * hub). The sequence's listener receives the step when it is reached.
 */
public class SequenceStep {
    public final long delay;
    public final Map<String, Object> values = new ConcurrentHashMap<>();
    public final Map<String, Expression> expressions;

    public SequenceStep(SequenceConfig config) {
        // A missing or non-numeric delay reads as 0, so the step is posted to run at once.
        this.delay = config.json.optLong("delay");
        Map<String, Attribute> initial = NodeConfig.map(config.json.optJSONObject("values"), Attribute::new);
        // Config values go in first. Null ones are skipped, because setValue drops nulls.
        if (initial != null) for (Map.Entry<String, Attribute> entry : initial.entrySet()) setValue(entry.getKey(), entry.getValue().value);
        // May be null when the config has no expressions, and bind and onData then do nothing.
        this.expressions = NodeConfig.map(config.json.optJSONObject("expressions"), ValueFactory::toExpression);
    }

    public void bind(WebBridge host, ViewNode node) {
        if (expressions == null || !BindingHub.isEnabled()) return;
        for (Map.Entry<String, Expression> entry : expressions.entrySet()) {
            host.getTracker().bindStringTarget(node, entry.getValue(), this, entry.getKey());
        }
    }

    public void onData(JSONObject data) {
        if (expressions == null) return;
        for (Map.Entry<String, Expression> entry : expressions.entrySet()) {
            setValue(entry.getKey(), entry.getValue().evaluate(data));
        }
    }

    public void setValue(String key, Object value) {
        // A null from an expression keeps the earlier value, so config values stay until data
        // replaces them.
        if (value != null) values.put(key, value);
    }
}
