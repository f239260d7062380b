/*
 * Adds isFinished; once true after a failed handle, later handlers see stateful false.
 */
package com.lormetix.adn.click;

import com.lormetix.adn.callback.ActionCallback;

interface StatefulHandler extends ClickHandler {
    @Override
    boolean canHandle(ClickContext ctx);

    @Override
    boolean handle(ClickContext ctx, ActionCallback callbackCtx);

    boolean isFinished();
}
