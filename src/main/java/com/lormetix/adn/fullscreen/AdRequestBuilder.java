package com.lormetix.adn.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the display state an ad session applies: only the values set are in it.
 */
public class AdRequestBuilder {
    public final JSONObject state = new JSONObject();

    public AdRequestBuilder setSkippable(boolean skippable) {
        return put("skippable", skippable);
    }

    public AdRequestBuilder setSoundOn(boolean soundOn) {
        return put("sound_on", soundOn);
    }

    public AdRequestBuilder setCloseOption(int closeOption) {
        return put("close_option", closeOption);
    }

    public AdRequestBuilder setFeedbackEnabled(boolean enabled) {
        return put("feedback", enabled);
    }

    public AdRequestBuilder setVideoInfo(JSONObject videoInfo) {
        return put("video_info", videoInfo);
    }

    public AdRequestBuilder setPlaying(boolean playing) {
        return put("playing", playing);
    }

    public JSONObject build() {
        // Returns the live object, not a copy, so later setters change what was built.
        return state;
    }

    public final AdRequestBuilder put(String key, Object value) {
        try {
            // putOpt skips a null value, so setVideoInfo(null) leaves the key out or keeps one set
            // before.
            state.putOpt(key, value);
        } catch (JSONException ignored) {
        }
        // Returns this so calls chain.
        return this;
    }
}
