package com.lormetix.adn.model;

import org.json.JSONObject;

/**
 * What a click hands on to the page or app it opens: the status code it was opened with, the
 * ad's tracking id, the landing URL and any extra values. None of it is kept: nothing reads it.
 */
public class ClickParams {
    /**
     * Every argument is dropped, so null may be passed for any of them.
     */
    public ClickParams(int status, String trackingId, String referrer, String title, String landingUrl,
                       String userAgent, JSONObject extra) {
    }
}
