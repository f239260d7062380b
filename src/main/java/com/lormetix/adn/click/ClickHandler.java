/*
 * One chain step: canHandle gates it, and handle returns true when opened.
 */
package com.lormetix.adn.click;

import com.lormetix.adn.callback.ActionCallback;

public interface ClickHandler {
    boolean canHandle(ClickContext ctx);

    boolean handle(ClickContext ctx, ActionCallback callback);
}
