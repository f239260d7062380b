package com.lormetix.adn.tracking;

import android.text.TextUtils;
import android.view.View;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.transport.Request;

import org.json.JSONArray;

/**
 * An ad's impression as its servers hear it: the event goes to the event log and, signed, to the
 * campaign's {@code impression_url}; the third-party trackers in {@code imp_track_urls} are
 * fetched when the ad's view is tracked.
 */
public abstract class AdEvents {

    /**
     * Fetches the campaign's impression trackers (unsigned GETs) for a view being shown; a null
     * view is not shown and fetches none.
     */
    public static void trackView(int type, AdItem item, View view) {
        // The item and its campaign must be non-null even for a null view, since the campaign is
        // read before the view is checked.
        JSONArray urls = item.campaign.optJSONArray("imp_track_urls");
        if (view == null || urls == null) {
            return;
        }
        for (int i = 0; i < urls.length(); i++) {
            // Missing or empty entries are skipped rather than sent.
            String url = urls.optString(i, "");
            if (!TextUtils.isEmpty(url)) {
                HttpRequest request = new HttpRequest(url, Request.HttpMethod.GET, null);
                request.setSignRequired(false);
                HttpClient.getInstance().send(request);
            }
        }
    }

    public static void report(AdItem item, int eventId, EventBuilder detail) {
        // The same event object is logged and then, as JSON, posted to the impression URL.
        ReportEvent event = new ReportEvent(eventId);
        event.setTracking(EventSubject.create(item));
        // A null detail leaves the event without extra.
        if (detail != null) {
            event.setExtra(detail);
        }
        EventLogger.report(event);
        String url = item.campaign.optString("impression_url", "");
        if (!TextUtils.isEmpty(url)) {
            // String.getBytes uses the platform default charset, which on Android is UTF-8.
            HttpRequest request = new HttpRequest(url, Request.HttpMethod.POST, event.toJson().toString().getBytes());
            request.setReportable(true);
            HttpClient.getInstance().send(request);
        }
    }
}
