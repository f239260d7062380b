/*
 * Forwards node show, touch and hide callbacks to a listener that can be swapped at any time, and
 * records every touch with the click tracker whether or not a listener is set.
 */
package com.lormetix.adn.bridge;

import com.lormetix.adn.node.NodeListenerBase;
import com.lormetix.adn.node.ViewNode;
import com.lormetix.adn.interaction.TouchPoint;

public class ListenerProxy implements ViewNode.NodeCallback {

    public final ClickTracker tracker;
    public NodeListenerBase listener;

    public ListenerProxy(ClickTracker t) {
        this.tracker = t;
    }

    public void setListener(NodeListenerBase l) {
        this.listener = l;
    }

    @Override
    public void onShow(ViewNode node, TouchPoint click) {
        // Copies the field into a local so the null check and the call use the same listener even
        // if setListener runs in between.
        NodeListenerBase listener = this.listener;
        if (null == listener) return;

        listener.onShow(node, click);
    }

    @Override
    public boolean onTouch(ViewNode node, TouchPoint cType) {
        NodeListenerBase listener = this.listener;
        boolean delegate = null != listener && listener.onTouch(node, cType);
        // Tracking runs after delegation and regardless of its result; the caller gets the
        // delegate's answer, or false with no listener.
        tracker.trackClick(node, cType.x, cType.y, cType.action);
        return delegate;
    }

    @Override
    public void onHide(ViewNode node, TouchPoint click) {
        NodeListenerBase listener = this.listener;
        if (null == listener) return;

        listener.onHide(node, click);
    }
}
