package com.lormetix.adn.stats;

import com.lormetix.adn.event.AdEvent;
import com.lormetix.adn.event.EventSubject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A performance record: how long something took for an ad. Sent as
 * {@code {event_id, time, placement_id, ad_format, ad_id, trace_id, duration}}.
 */
public class PerformanceEvent extends AdEvent {
    public final int id;
    /**
     * Set when the object is made, not when it is stored or sent.
     */
    public final long time = System.currentTimeMillis();
    public EventSubject tracking;
    public long duration;

    public PerformanceEvent(int id) {
        this.id = id;
    }

    public void setTracking(EventSubject tracking) {
        this.tracking = tracking;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("event_id", id);
            json.put("time", time);
            if (tracking != null) {
                // The subject writes its own fields, such as placement_id, ad_format, ad_id and
                // trace_id.
                tracking.writeTo(json);
            }
            // JSON errors are swallowed. The fields put before the error are kept, and toJson does
            // not throw JSONException.
            json.put("duration", duration);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
