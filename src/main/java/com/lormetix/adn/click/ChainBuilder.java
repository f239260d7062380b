/*
 * Chooses the ordered list of handler classes for a click. A non-empty click chain string from the
 * ad is read as a JSON array of type codes, each mapped through chainTypes. When the string is
 * empty, or parsing throws, a fixed chain is used, and the longer fixed chain when the ad opens in
 * app. All three chain kinds put ClickReportHandler first.
 */
package com.lormetix.adn.click;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class ChainBuilder {
    /**
     * These are the type codes a click chain may use; any other code is dropped.
     */
    public static final Map chainTypes = new HashMap();

    static {
        chainTypes.put(2, ActivityHandler.class);
        chainTypes.put(3, StoreHandler.class);
        chainTypes.put(4, DirectIntentHandler.class);
        chainTypes.put(5, IntentClickHandler.class);
    }

    public static ChainRunner buildChain(ClickContext ctx) {
        String chainJson = ctx.adInfo.getClickChain();
        ChainRunner chain;

        // Null, empty and a literal empty array all fall back to a fixed chain.
        if (chainJson == null || TextUtils.isEmpty(chainJson) || "[]".equals(chainJson)) {
            chain = defaultChain(ctx);
        } else {
            chain = parseChain(ctx, chainJson);
        }

        return chain;
    }

    public static ChainRunner defaultChain(ClickContext ctx) {
        if (ctx.openInApp) {
            return new FullHandlerChain();
        }
        return new DefaultHandlerChain();
    }

    // Builds a chain from a JSON array of handler type codes; unknown codes are skipped
    public static ChainRunner parseChain(ClickContext ctx, String json) {
        DynamicHandlerChain chain = new DynamicHandlerChain();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // Non-numeric entries give -1, which has no mapping and is skipped, so [3, "x", 2]
                // yields ClickReportHandler, StoreHandler, ActivityHandler.
                int typeCode = arr.optInt(i, -1);
                Class handlerClass = (Class) chainTypes.get(typeCode);
                if (handlerClass != null) {
                    chain.addHandler(handlerClass);
                }
            }
            // If every code is unknown, the chain holds only ClickReportHandler instead of falling
            // back to a fixed chain.
            return chain;
        } catch (Exception e) {
            // Malformed JSON, or JSON that is not an array, ends up here.
            return defaultChain(ctx);
        }
    }

    public static class DefaultHandlerChain extends HandlerChain {
        public DefaultHandlerChain() {
            handlers.add(ClickReportHandler.class);
            handlers.add(ActivityHandler.class);
            handlers.add(DirectIntentHandler.class);
        }
    }

    public static class FullHandlerChain extends HandlerChain {
        public FullHandlerChain() {
            handlers.add(ClickReportHandler.class);
            handlers.add(ActivityHandler.class);
            handlers.add(IntentClickHandler.class);
            handlers.add(StoreHandler.class);
            handlers.add(DirectIntentHandler.class);
        }
    }

    public static class DynamicHandlerChain extends HandlerChain {
        public DynamicHandlerChain() {
            handlers.add(ClickReportHandler.class);
        }

        public void addHandler(Class handlerClass) {
            handlers.add(handlerClass);
        }
    }
}
