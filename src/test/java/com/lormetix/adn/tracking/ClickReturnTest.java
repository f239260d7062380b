package com.lormetix.adn.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.prefs.ActivityMonitor;
import com.lormetix.adn.stats.ReportEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClickReturnTest extends SdkTestSupport {
    /**
     * Keeps only ReportEvents, as JSON, out of everything logged since the last drain.
     */
    List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (Object event : EventLogger.drain()) {
            if (event instanceof ReportEvent) events.add(((ReportEvent) event).toJson());
        }
        return events;
    }

    @Test
    public void backgroundForegroundAndTheReturnFromAClickAreRecorded() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        ShadowLooper.idleMainLooper();
        EventSubject shown = new EventSubject();
        shown.setAdId("a1");
        // Tracker state and its ad map are cleared, then the log is drained, so only events from
        // the steps below are seen.
        ClickReturnTracker.reset();
        ClickReturnTracker.adMap.clear();
        ClickReturnTracker.addAd(shown);
        EventLogger.drain();

        // Going to background and back logs 6000500 and then 6000501, in that order.
        activity.pause().stop();
        ShadowLooper.idleMainLooper();
        assertFalse(ActivityMonitor.getInstance().isForeground());
        activity.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(ActivityMonitor.getInstance().isForeground());
        List<JSONObject> round = events();
        assertEquals(6000500, round.get(0).getInt("event_id"));
        assertEquals(6000501, round.get(1).getInt("event_id"));

        // After beginClickOpen, leaving and returning logs 6000306 with the ad id. It also puts
        // state back to 0.
        ClickReturnTracker.beginClickOpen("a1");
        activity.pause().stop();
        // Idling the main looper for 3 s moves the clock by that much, and this becomes
        // external_jump_time 3000.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.restart().start().resume();
        ShadowLooper.idleMainLooper();
        JSONObject back = events().get(0);
        assertEquals(6000306, back.getInt("event_id"));
        assertEquals("a1", back.getString("ad_id"));
        assertEquals(3000, back.getJSONObject("detail").getLong("external_jump_time"));
        assertEquals(0, ClickReturnTracker.state);
    }
}
