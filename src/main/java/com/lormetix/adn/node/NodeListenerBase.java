package com.lormetix.adn.node;

import com.lormetix.adn.interaction.TouchPoint;

/**
 * Hears a node being shown, touched and hidden; onTouch answers whether it took the touch.
 */
public interface NodeListenerBase {
    void onShow(ViewNode node, TouchPoint click);

    boolean onTouch(ViewNode node, TouchPoint click);

    void onHide(ViewNode node, TouchPoint click);
}
