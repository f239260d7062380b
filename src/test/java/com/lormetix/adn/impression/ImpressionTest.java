package com.lormetix.adn.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.source.AdSourceType;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.tracking.AdTimingTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTest extends SdkTestSupport {
    @Before
    public void start() {
        // Empties the logger's queue so each test sees only its own events.
        EventLogger.drain();
    }

    /**
     * Both the impression URL and the extra tracking URL point at the stub server.
     */
    AdItem ad(String campaign) throws Exception {
        JSONObject json = new JSONObject(campaign).put("ad_id", "a1").put("impression_url", server.url("/imp"))
                .put("imp_track_urls", new org.json.JSONArray().put(server.url("/track?e=imp")));
        return new AdItem("app", "p1", "", "", AdSourceType.UNIFIED_BANNER, json, null);
    }

    @Test
    public void timedImpressionReportsOnceAndCompletesAfterTheVisibleDisplayTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        boolean[] done = {false};
        DelayedImpressionTracker tracker = new DelayedImpressionTracker(ad("{display_seconds:2}"), 1, ms -> false, () -> done[0] = true, view);
        // A second attach must not report again. The single /imp request counted at the end
        // confirms this.
        tracker.onViewAttachedToWindow(view);
        tracker.onViewAttachedToWindow(view);
        assertEquals(6000203, new JSONObject(server.await("/imp", 1, 5000).get(0)).getInt("event_id"));
        // The tracking URL is fetched with its query string intact.
        assertEquals("e=imp", server.await("/track", 1, 5000).get(0));

        // display_seconds is 2. Completion fits counting from the first tick at 1000: 2500 is 1500
        // ms in and 3000 is 2000 ms in.
        tracker.onTimer(1000);
        tracker.onTimer(2500);
        // Completion is posted to the main looper, so the looper is run before checking.
        ShadowLooper.idleMainLooper();
        assertFalse(done[0]);
        tracker.onTimer(3000);
        ShadowLooper.idleMainLooper();
        assertTrue(done[0]);
        // Gives a late duplicate report time to arrive before counting.
        Thread.sleep(300);
        assertEquals(1, server.received("/imp").size());
    }

    @Test
    public void videoStallsAreReportedOnceAtTheFinish() throws Exception {
        AdTimingTracker timing = new AdTimingTracker(ad("{video_url:'http://v/ad.mp4'}"), 0);
        timing.onStart();
        timing.onStall(300);
        timing.onStall(500);
        timing.onFinish(1000);
        List<String> events = new ArrayList<>();
        for (Object event : EventLogger.drain()) {
            if (event instanceof ReportEvent && ((ReportEvent) event).getId() >= 6000900) {
                events.add(((ReportEvent) event).toJson().toString());
            }
        }
        // The two stalls give one summary event, not one per stall, with a count of 2 and a
        // longest stall of 500 ms.
        assertEquals(3, events.size());
        JSONObject stalls = new JSONObject(events.get(1)).getJSONObject("detail");
        assertEquals(2, stalls.getInt("stutter_count"));
        assertEquals(500, stalls.getInt("max_stutter_duration"));
        // Play time is the value passed to onFinish.
        assertEquals(1000, new JSONObject(events.get(2)).getJSONObject("detail").getInt("video_play_time"));
    }
}
