package com.lormetix.adn.tracker;

import android.view.View;
import android.view.ViewParent;

import com.lormetix.adn.click.ClickInfo;
import com.lormetix.adn.intercept.ClickInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a click report says about the clicked ad view: the view (or the nearest ancestor) that
 * intercepts clicks, the view's place on screen, and the click as JSON.
 */
public class ClickViewInfo {
    public static final ClickViewInfo INSTANCE = new ClickViewInfo();

    public static ClickViewInfo getInstance() {
        return INSTANCE;
    }

    public ClickInterceptor getInterceptor(View view) {
        Object current = view;
        while (current != null) {
            if (current instanceof ClickInterceptor) {
                // The nearest match wins, so the view itself is checked before any ancestor.
                return (ClickInterceptor) current;
            }
            // A parent that is a ViewParent but not a View is followed too, until getParent
            // returns null at the top.
            current = current instanceof View ? ((View) current).getParent() : ((ViewParent) current).getParent();
        }
        return null;
    }

    /**
     * The view's position and size on screen in px, {x, y, w, h}; null without a view.
     */
    public JSONObject getFeature(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        // Coordinates are absolute on screen, not relative to the window or the parent.
        view.getLocationOnScreen(location);
        JSONObject feature = new JSONObject();
        try {
            // Every value is an int, so the catch only guards the checked signature.
            feature.put("x", location[0]).put("y", location[1]).put("w", view.getWidth()).put("h", view.getHeight());
        } catch (JSONException ignored) {
        }
        return feature;
    }

    /**
     * The click's own values for the click report; empty for a null click.
     */
    public static JSONObject toJson(ClickInfo click) {
        JSONObject json = new JSONObject();
        if (click == null) {
            return json;
        }
        try {
            json.put("status", click.status);
            json.put("retries", click.retries);
            json.put("intercepted", click.intercepted);
            // putOpt skips a null name or feature, so an absent value leaves no key rather than a
            // JSON null.
            json.putOpt("name", click.name);
            json.putOpt("feature", click.feature);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
