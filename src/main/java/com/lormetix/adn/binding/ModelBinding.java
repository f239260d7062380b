package com.lormetix.adn.binding;

import com.lormetix.adn.sequence.SequenceStep;
import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.node.ViewNode;

public class ModelBinding extends Binding {

    /**
     * Pairs the sequence step with the key its value is written to.
     */
    public static class ModelTarget {
        public SequenceStep target;
        public String key;

        public ModelTarget(SequenceStep target, String key) {
            this.target = target;
            this.key = key;
        }
    }

    public ModelBinding(ViewNode node, Expression source, ModelTarget destination) {
        super(node, source, destination);
    }

    @Override
    public void onChanged(BindingHub source) {
        ModelTarget destination = (ModelTarget) argument;
        // Called on the background thread that dispatches the new state.
        destination.target.setValue(destination.key, this.source.evaluate(source));
    }
}
