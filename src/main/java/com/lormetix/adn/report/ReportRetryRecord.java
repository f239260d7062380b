/*
 * Holds one failed report request: its URL, type, extra event data and JSON body. It is stamped
 * with server time at construction so it can later be judged stale.
 */
package com.lormetix.adn.report;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.event.EventSubject;

import org.json.JSONObject;

public class ReportRetryRecord {
    public final String url;
    public final EventSubject bizExtra;
    public final int type;
    /**
     * The config value is in minutes, default 1440. Multiplying by a long literal keeps the
     * product in long, giving 86,400,000 ms for the default.
     */
    public static final long expireTime = ConfigReader.getInt("odcret", 1440, null, null) * 60000L;
    public final long timestamp;
    public final JSONObject postBody;

    public ReportRetryRecord(String url, int type, EventSubject bizExtra, JSONObject postBody) {
        this.url = url;
        this.type = type;
        this.bizExtra = bizExtra;
        this.postBody = postBody;
        // Uses server time rather than device time, so isExpired compares both ends on the same
        // clock.
        this.timestamp = ConfigManager.getInstance().getServerTime();
    }

    public EventSubject getBizExtra() {
        return bizExtra;
    }

    public JSONObject getPostBody() {
        return postBody;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isExpired() {
        // The comparison is strictly greater, so a record exactly expireTime old still counts as
        // live.
        return ConfigManager.getInstance().getServerTime() - timestamp > expireTime;
    }

    @Override
    public String toString() {
        return "ReportRetryRecord{" +
                "url='" + url + '\'' +
                ", bizExtra=" + bizExtra +
                ", type=" + type +
                ", time=" + timestamp +
                ", postBody=" + postBody +
                '}';
    }
}
