package com.lormetix.adn.event;

import com.lormetix.adn.ad.AdItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Who an event is about: a placement and format, and the ad once one is known. Its key
 * identifies the ad across click and return tracking.
 */
public class EventSubject {
    public String placementId;
    public int format;
    public String adId;
    public String traceId;
    /**
     * Extra subject fields written with the others; none unless set.
     */
    public JSONObject params = new JSONObject();

    public EventSubject() {
    }

    public static EventSubject create(AdItem item) {
        EventSubject subject = new EventSubject();
        // A null item gives an empty subject: ids null, format 0.
        if (item != null) {
            subject.placementId = item.getPlacementId();
            // 0 stands for an item with no format.
            subject.format = item.getAdFormat() == null ? 0 : item.getAdFormat().type;
            subject.adId = item.getAdId();
            subject.traceId = item.getTraceId();
        }
        return subject;
    }

    /**
     * The subject of a placement's events before an ad is known.
     */
    public static EventSubject create(EventType type) {
        EventSubject subject = new EventSubject();
        subject.placementId = type.placementId;
        // Same rule as for an item: no format gives 0.
        subject.format = type.format == null ? 0 : type.format.type;
        return subject;
    }

    public void setParams(JSONObject params) {
        // Null becomes an empty object, so writeTo can iterate without a check.
        this.params = params == null ? new JSONObject() : params;
    }

    public static EventSubject from(AdItem item) {
        return create(item);
    }

    public static EventSubject fromAd(AdItem item) {
        return create(item);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * The ad id, or the placement id while no ad is known.
     */
    public String getKey() {
        // An empty ad id counts as missing: adId "" with placement "p1" gives "p1". Null when
        // neither is set.
        return adId != null && !adId.isEmpty() ? adId : placementId;
    }

    public String getId() {
        return getKey();
    }

    /**
     * The fields events carry about their subject.
     */
    public void writeTo(JSONObject json) {
        try {
            // putOpt skips nulls, so unset ids are left out; ad_format is always written, 0 when
            // unset.
            json.putOpt("placement_id", placementId);
            json.put("ad_format", format);
            json.putOpt("ad_id", adId);
            json.putOpt("trace_id", traceId);
            // Params go last, so one named like a subject field overrides it.
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                json.putOpt(key, params.opt(key));
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public String toString() {
        // Shows the same fields writeTo gives an event.
        JSONObject json = new JSONObject();
        writeTo(json);
        return json.toString();
    }
}
