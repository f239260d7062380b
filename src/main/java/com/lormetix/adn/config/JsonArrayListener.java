package com.lormetix.adn.config;

import org.json.JSONArray;

/**
 * A JSON array a template node follows in its data: the source path naming it, the array that
 * stands until data gives one, and the last array the binding hub computed for it.
 */
public class JsonArrayListener {
    public final Object source;
    public final JSONArray defaultArray;
    /**
     * Volatile so readers on other threads see the hub's latest array; null until the first
     * onArray.
     */
    public volatile JSONArray array;

    public JsonArrayListener(Object source, JSONArray defaultArray) {
        this.source = source;
        this.defaultArray = defaultArray;
    }

    public Object getSource() {
        return source;
    }

    public void onArray(JSONArray array) {
        this.array = array;
    }
}
