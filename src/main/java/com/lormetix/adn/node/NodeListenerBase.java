package com.lormetix.adn.node;

import com.lormetix.adn.interaction.ClickType;

/**
 * Hears a node being shown, touched and hidden; onTouch answers whether it took the touch.
 */
public interface NodeListenerBase {
    void onShow(ViewNode node, ClickType click);

    boolean onTouch(ViewNode node, ClickType click);

    void onHide(ViewNode node, ClickType click);
}
