/*
 * Runs one click through its handlers; HandlerChain implements it.
 */
package com.lormetix.adn.click;

import com.lormetix.adn.callback.ActionCallback;

public interface ChainRunner {
    void execute(ClickContext ctx, ActionCallback callback);
}
