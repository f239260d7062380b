package com.lormetix.adn.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.scripting.AbstractScriptEngine;
import com.lormetix.adn.scripting.ScriptEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestStatisticsTest extends SdkTestSupport {
    /**
     * The statistics are a singleton. Dropping it makes the next test build its own.
     */
    @After
    public void tearDown() {
        RequestStatistics.instance = null;
    }

    @Test
    public void badVideoHealthStopsAdRequests() throws Exception {
        // The script engine's native library load (which disables the throttle if it fails) leaves it enabled.
        ScriptEngine.obtain();
        SdkTestSupport.waitFor(() -> AbstractScriptEngine.current().isLoaded());
        assertTrue("enabled after the SDK's start", RequestStatistics.getInstance().active);
        // Five starts with three start timeouts is 3/5, above the 50% limit. The requester then
        // answers UNKNOWN_ERROR without calling /ad.
        RequestStatistics.VideoEventTracker tracker = new RequestStatistics.VideoEventTracker();
        for (int i = 0; i < 5; i++) {
            tracker.onStart();
            if (i < 3) new RequestStatistics.VideoEventTracker().onStartTimeout();
        }
        AdInternalError error = AdRequesterTest.load("lx_interstitial", LormeTixAdFormat.INTERSTITIAL).error;
        assertEquals(AdError.UNKNOWN_ERROR, error);
        assertTrue(server.received("/ad").isEmpty());
    }

    @Test
    public void throttleDecision() {
        EventSubject subject = new EventSubject();
        RequestStatistics stats = new RequestStatistics();
        // Four events each of kinds 1 and 3 stay under the minimum sample, so requests still pass.
        for (int i = 0; i < 4; i++) {
            stats.recordEvent(1);
            stats.recordEvent(3);
        }
        assertTrue("below the minimum sample", stats.shouldRequest(subject));
        // A fifth kind 1 and one kind 2 reach the sample. The lag rate 4/5 is over 20%.
        stats.recordEvent(1);
        stats.recordEvent(2);
        assertFalse("lag rate 4/5 above 20%", stats.shouldRequest(subject));
        // Kept in prefs: a new instance decides the same.
        assertFalse(new RequestStatistics().shouldRequest(subject));

        // A new instance reads the same prefs. With the stuck events cleared, one start timeout in
        // five remains.
        RequestStatistics healthy = new RequestStatistics();
        healthy.stuckTimeoutEvents.clear();
        assertTrue("start timeouts 1/5", healthy.shouldRequest(subject));
        healthy.recordEvent(2);
        healthy.recordEvent(2);
        assertFalse("start timeouts 3/5 above 50%", healthy.shouldRequest(subject));
        // With both event lists empty, only disable() can refuse the request.
        RequestStatistics disabled = new RequestStatistics();
        disabled.startTimeoutEvents.clear();
        disabled.stuckTimeoutEvents.clear();
        disabled.disable();
        assertFalse(disabled.shouldRequest(subject));
    }
}
