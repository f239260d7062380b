package com.lormetix.adn.binding;

import com.lormetix.adn.rule.ClickRule;
import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.node.ViewNode;

public class ObjectBinding extends Binding {

    /**
     * Pairs the click target with the key its value is written to.
     */
    public static class ObjectTarget {
        public ClickRule target;
        public String key;

        public ObjectTarget(ClickRule target, String key) {
            this.target = target;
            this.key = key;
        }
    }

    public ObjectBinding(ViewNode node, Expression source, ObjectTarget destination) {
        super(node, source, destination);
    }

    @Override
    public void onChanged(BindingHub source) {
        ObjectTarget destination = (ObjectTarget) argument;
        // The full expression is evaluated against the hub and written under the key.
        destination.target.setValue(destination.key, this.source.evaluate(source));
    }
}
