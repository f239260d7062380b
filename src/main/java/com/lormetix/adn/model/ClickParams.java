package com.lormetix.adn.model;

import org.json.JSONObject;

/**
 * What a click hands on to the page or app it opens: the status code it was opened with, the
 * ad's tracking id, the landing URL and any extra values.
 */
public class ClickParams {
    public final int status;
    public final String trackingId;
    public final String referrer;
    public final String title;
    public final String landingUrl;
    public final String userAgent;
    public final JSONObject extra;

    public ClickParams(int status, String trackingId, String referrer, String title, String landingUrl,
                       String userAgent, JSONObject extra) {
        this.status = status;
        this.trackingId = trackingId;
        this.referrer = referrer;
        this.title = title;
        this.landingUrl = landingUrl;
        this.userAgent = userAgent;
        this.extra = extra;
    }
}
