package com.lormetix.adn.binding;

import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.node.ViewNode;

public abstract class Binding {

    public final ViewNode node;
    public final Expression source;
    public final Object argument;

    public Binding(ViewNode node, Expression source, Object argument) {
        this.node = node;
        this.source = source;
        this.argument = argument;
    }

    public abstract void onChanged(BindingHub source);

    public void release() {
        // Detaches the full bound expression, which may be a group, not the leaf it was registered
        // under.
        source.detach();
    }

    @Override
    public String toString() {
        // Reads the attach count without changing it.
        return source.getClass() + "_" + source.attached;
    }
}
