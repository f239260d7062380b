package com.lormetix.adn.rule;

import com.lormetix.adn.interaction.TouchPoint;
import com.lormetix.adn.node.ViewNode;

import java.util.List;

/**
 * Puts a node's click rules on its view: a touch goes to the node callback while one of the rules
 * is enabled, and the node's shown or hidden state goes to it as it changes.
 */
public class RuleRenderer {
    public final ViewNode node;
    public final ViewNode.NodeCallback callback;

    public RuleRenderer(ViewNode node, ViewNode.NodeCallback callback) {
        this.node = node;
        this.callback = callback;
    }

    public void render(final List rules) {
        // This replaces any touch listener the view already had.
        node.getView().setOnTouchListener((view, event) -> {
            for (Object rule : rules) {
                // The first enabled rule passes the touch on. With no rules, or none enabled, the
                // listener returns false and the view handles the touch as usual.
                if (((ClickRule) rule).isEnabled()) {
                    return callback.onTouch(node, new TouchPoint(event.getX(), event.getY(), event.getActionMasked()));
                }
            }
            return false;
        });
        node.addStateListener((owner, oldState, newState) -> {
            // State 0 counts as shown, and every other state as hidden.
            if (newState == 0) callback.onShow(owner, null);
            else callback.onHide(owner, null);
        });
    }
}
