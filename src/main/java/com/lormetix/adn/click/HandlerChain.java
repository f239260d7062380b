/*
 * Runs a click through an ordered list of handler classes, creating a fresh instance of each per
 * run and stopping at the first whose handle returns true. Each handler that declines adds its
 * type code to a skip mask. When none succeeds, the wrapped callback's onUnhandled fires if
 * finishChain is set, and the end result is logged with that mask.
 */
package com.lormetix.adn.click;

import android.os.SystemClock;

import com.lormetix.adn.callback.ActionCallback;
import com.lormetix.adn.callback.WrappedActionCallback;
import com.lormetix.adn.logging.EventLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class HandlerChain implements ChainRunner {
    public final List handlers = new ArrayList();
    /**
     * Once a finished StatefulHandler sets this, it stays set and later handlers see stateful
     * false. It is never reset, but buildChain makes a new chain for each click.
     */
    public boolean chainStopped = false;

    @Override
    public void execute(ClickContext ctx, ActionCallback callback) {
        // An empty list logs status 4 and never touches the callback.
        if (handlers.size() <= 0) {
            EventLogger.logStatus(6000317, null, 4);
            return;
        }

        ActionCallback finalCallback = new WrappedActionCallback(callback);

        ClickLogger.reportResult(false, 0, ctx.overlay ? 0 : 1, ctx);
        long startTs = SystemClock.elapsedRealtime();
        int skipFlags = 0;

        // Try each handler in order until one of them opens the click
        for (Class handlerClass : (List<Class>) handlers) {
            ClickHandler handler = createHandler(handlerClass);
            if (handler == null) {
                // A class with no accessible no-arg constructor ends the whole run here, without
                // calling onUnhandled.
                ClickLogger.reportResult(true, 0, 1, ctx);
                return;
            }
            boolean canHandle = handler.canHandle(ctx);

            if (!canHandle) {
                skipFlags += ClickLogger.typeCode(handler);
                continue;
            }

            ctx.stateful = !chainStopped;
            boolean handled = handler.handle(ctx, finalCallback);

            if (handled) {
                ClickLogger.reportElapsed(2300008, startTs, ctx);
                return;
            }

            if (handler instanceof StatefulHandler) {
                chainStopped = chainStopped || ((StatefulHandler) handler).isFinished();
            }
        }

        if (ctx.finishChain) {
            finalCallback.onUnhandled();
        }

        ClickLogger.reportResult(true, skipFlags, 2, ctx);
    }

    public final ClickHandler createHandler(Class handlerClass) {
        try {
            return (ClickHandler) handlerClass.newInstance();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Prints, for example, "DefaultHandlerChain [ClickReportHandler -> ActivityHandler ->
        // DirectIntentHandler]".
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(" [");
        for (int i = 0; i < handlers.size(); i++) {
            if (i > 0) {
                sb.append(" -> ");
            }
            sb.append(((Class) handlers.get(i)).getSimpleName());
        }
        sb.append("]");
        return sb.toString();
    }
}
