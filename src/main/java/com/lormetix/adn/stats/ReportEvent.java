package com.lormetix.adn.stats;

import com.lormetix.adn.event.AdEvent;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.report.EventBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * One reported event: its id, when it happened, who it is about, its codes and numbers, and its
 * detail values. Sent as {@code {event_id, time, session_id, placement_id, ad_format, ad_id,
 * trace_id, codes, mode, flags, duration, detail, params}}, leaving out what was not set.
 *
 * <p>Setters come in pairs of synonyms: setTracking and setEventData, setPlacement and setDetail,
 * setElapsed and setDuration, setSubType and setMode.
 */
public class ReportEvent extends AdEvent {
    public final int id;
    public final long time;
    public final String sessionId;
    public EventSubject tracking;
    public final List<Integer> codes = new ArrayList<>();
    /**
     * Boxed so that an unset value differs from 0 and is left out of the JSON.
     */
    public Integer mode;
    public Integer flags;
    public Integer duration;
    public EventBuilder detail;
    public final JSONObject params = new JSONObject();

    public ReportEvent(int id) {
        this(id, System.currentTimeMillis());
    }

    public ReportEvent(int id, long time) {
        this.id = id;
        this.time = time;
        // Without a session, putOpt leaves session_id out of the JSON.
        this.sessionId = null;
    }

    /**
     * An event of the given session, which the codes and params say more about.
     */
    public ReportEvent(String sessionId) {
        // Every session event has id 0, so the codes and params are what tell them apart.
        this.id = 0;
        this.time = System.currentTimeMillis();
        this.sessionId = sessionId;
    }

    public void setTracking(EventSubject tracking) {
        this.tracking = tracking;
    }

    public void setEventData(EventSubject tracking) {
        setTracking(tracking);
    }

    public void setCode(int code) {
        // Replaces any earlier codes, so setCode(5) is sent as "codes": [5].
        codes.clear();
        codes.add(code);
    }

    /**
     * The event's codes in order; null ones are kept as JSON null so positions keep their meaning.
     */
    public void setCodes(Integer... values) {
        codes.clear();
        // For example, setCodes(3, null, 7) is sent as [3, null, 7]. With no arguments, the codes
        // are cleared and left out.
        codes.addAll(Arrays.asList(values));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSubType(int subType) {
        setMode(subType);
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setElapsed(int elapsed) {
        setDuration(elapsed);
    }

    public void setDetail(EventBuilder detail) {
        this.detail = detail;
    }

    public void setPlacement(EventBuilder placement) {
        setDetail(placement);
    }

    /**
     * Adds the builder's values to the event's params.
     */
    public void addParams(EventBuilder builder) {
        if (builder == null) {
            return;
        }
        // A key already in params is overwritten by the builder's value of the same name.
        JSONObject values = builder.toJson();
        Iterator<String> keys = values.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, values.opt(key));
            }
        } catch (JSONException ignored) {
        }
    }

    public void setExtra(EventBuilder extra) {
        addParams(extra);
    }

    public int getId() {
        return id;
    }

    @Override
    public JSONObject toJson() {
        // putOpt skips nulls, and empty codes or params are not written, so unset fields are left
        // out.
        JSONObject json = new JSONObject();
        try {
            json.put("event_id", id);
            json.put("time", time);
            json.putOpt("session_id", sessionId);
            if (tracking != null) {
                tracking.writeTo(json);
            }
            if (!codes.isEmpty()) {
                JSONArray array = new JSONArray();
                for (Integer code : codes) {
                    array.put(code == null ? JSONObject.NULL : code);
                }
                json.put("codes", array);
            }
            json.putOpt("mode", mode);
            json.putOpt("flags", flags);
            json.putOpt("duration", duration);
            if (detail != null) {
                json.put("detail", detail.toJson());
            }
            if (params.length() > 0) {
                json.put("params", params);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
