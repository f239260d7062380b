package com.lormetix.adn.analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's actions on ads (clicks, closes) until the next ad request carries them as its
 * {@code user_action_batch}: [{ad_id, action_type, value, time}]. At most {@link #MAX_ACTIONS}
 * wait; older ones are dropped.
 */
public class UserActionManager {
    public static final int MAX_ACTIONS = 50;
    public static final UserActionManager INSTANCE = new UserActionManager();

    public JSONArray actions = new JSONArray();

    public static UserActionManager getInstance() {
        return INSTANCE;
    }

    public synchronized void recordAction(String adId, AnalyticsActionType type, long value) {
        JSONObject action = new JSONObject();
        try {
            // A null ad id is stored as an empty string.
            action.put("ad_id", adId == null ? "" : adId);
            action.put("action_type", type.code);
            action.put("value", value);
            action.put("time", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        // Drops the oldest action once 50 wait, so the batch keeps the 50 latest.
        if (actions.length() >= MAX_ACTIONS) {
            actions.remove(0);
        }
        actions.put(action);
    }

    public void reportAction(String adId, AnalyticsActionType type, long value) {
        recordAction(adId, type, value);
    }

    /**
     * Takes the waiting actions, oldest first; null when there are none, so the request leaves the
     * key out.
     */
    public synchronized JSONArray getBatch() {
        if (actions.length() == 0) {
            return null;
        }
        // Hands over the array and starts a new one under the lock, so actions recorded later
        // never join a batch that was already taken.
        JSONArray batch = actions;
        actions = new JSONArray();
        return batch;
    }
}
