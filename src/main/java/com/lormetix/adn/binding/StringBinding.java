package com.lormetix.adn.binding;

import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.node.ViewNode;

public class StringBinding extends Binding {
    public StringBinding(ViewNode node, Expression source, String argument) {
        super(node, source, argument);
    }

    @Override
    public void onChanged(BindingHub source) {
        // The argument is the key under which the node stores the evaluated value.
        node.bindValue((String) argument, this.source.evaluate(source));
    }
}
