package com.lormetix.adn.resource;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * What a template's nodes are built with: the Android context, the named values attributes may
 * refer to (the resolver), the named colours (the palette) and the updater of views by resource id.
 */
public class ResourceContext {
    public final Context context;
    public final Map<String, Object> values = new HashMap<>();
    public final Map<String, Integer> colors = new HashMap<>();
    /**
     * Null until it is assigned, and getViewUpdater returns it as is.
     */
    public ViewUpdater viewUpdater;

    public ResourceContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live map, so changes reach every node built with this context.
     */
    public Map<String, Object> getResolver() {
        return values;
    }

    public Map<String, Integer> getPalette() {
        return colors;
    }

    public ViewUpdater getViewUpdater() {
        return viewUpdater;
    }
}
