package com.lormetix.adn.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.rewarded.RewardItem;
import com.lormetix.adn.ads.rewarded.RewardedAdListener;
import com.lormetix.adn.listener.MainThreadRewardedListener;
import com.lormetix.adn.source.AdSourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs under Robolectric. The stub server and its awaiting come from SdkTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenAdTest extends SdkTestSupport {
    Application app = RuntimeEnvironment.getApplication();
    List<String> calls = new ArrayList<>();

    /**
     * Builds an ad whose click, impression and landing URLs point at the stub server, so reports
     * can be awaited there. Its listener records each callback into calls, in order.
     */
    AdItem ad(AdSourceType type, String campaign) throws Exception {
        JSONObject json = new JSONObject(campaign).put("ad_id", "a1").put("click_url", server.url("/click"))
                .put("impression_url", server.url("/imp")).put("landing_url", server.url("/landing/a1"));
        AdItem item = new AdItem("app", "p1", "", "", type, json, null);
        item.ad = new LormeTixAd(item);
        item.listener = new RewardedAdListener() {
            public void onAdImpression(LormeTixAd ad) { calls.add("impression"); }
            public void onAdClicked(LormeTixAd ad) { calls.add("clicked"); }
            public void onAdDismissed(LormeTixAd ad) { calls.add("dismissed"); }
            public void onUserEarnedReward(LormeTixAd ad, RewardItem reward) { calls.add("reward " + reward.getAmount() + " " + reward.getType()); }
        };
        return item;
    }

    /**
     * show only starts AdActivity. Robolectric records the intent without launching it, so the
     * activity is built from that intent and taken through setup.
     */
    ActivityController<AdActivity> show(FullscreenAdController controller) {
        controller.show(app);
        return Robolectric.buildActivity(AdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void interstitialCountsDownBecomesSkippableReportsAndCloses() throws Exception {
        // skip_delay is in milliseconds and display_seconds is in seconds.
        FullscreenAdController controller = AdControllerFactory.create(ad(AdSourceType.UNIFIED_INTERSTITIAL_FULLSCREEN,
                "{skip_delay:3000, display_seconds:5, click_chain:'[4]'}"));
        ActivityController<AdActivity> activity = show(controller);
        AdSession session = controller.session;
        // At 2 s of 5 the countdown reads 3, and the 3000 ms skip delay has not yet passed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("3", session.countdown.getText().toString());
        assertTrue(!shown(session.skipButton));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown(session.skipButton));

        // The click report is awaited here, so it has arrived before the activity is closed.
        session.image.performClick();
        server.await("/click", 1, 5000);
        // Skip and close together give a single dismissed callback.
        session.skipButton.performClick();
        session.closeButton.performClick();
        assertTrue(activity.get().isFinishing());
        assertEquals(List.of("impression", "clicked", "dismissed"), calls);
        assertEquals(6000203, new JSONObject(server.await("/imp", 1, 5000).get(0)).getInt("event_id"));
    }

    @Test
    public void controllerFollowsTheAdType() throws Exception {
        assertEquals(UnifiedInterstitialController.class, AdControllerFactory.create(ad(AdSourceType.UNIFIED_INTERSTITIAL_FULLSCREEN, "{}")).getClass());
        assertEquals(RewardVideoController.class, AdControllerFactory.create(ad(AdSourceType.REWARDVIDEOAD, "{}")).getClass());
        assertEquals(AppOpenController.class, AdControllerFactory.create(ad(AdSourceType.APPOPEN, "{}")).getClass());
        // A type with no controller of its own gets the base FullscreenAdController.
        assertEquals(FullscreenAdController.class, AdControllerFactory.create(ad(AdSourceType.NATIVEAD, "{}")).getClass());
    }

    @Test
    public void withoutSkipDelayTheAdIsSkippableAtOnce() throws Exception {
        // With no skip_delay, the skip button is visible right after setup.
        FullscreenAdController controller = AdControllerFactory.create(ad(AdSourceType.APPOPEN, "{display_seconds:5}"));
        show(controller);
        assertTrue(shown(controller.session.skipButton));
    }

    @Test
    public void rewardedEarnsItsRewardOnTheMainThreadAtTheEnd() throws Exception {
        // The skip delay (5 s) is longer than the display time (3 s), yet the close button appears
        // at 3 s, when the display ends.
        FullscreenAdController controller = AdControllerFactory.create(ad(AdSourceType.REWARDVIDEOAD,
                "{skip_delay:5000, display_seconds:3, extra:{reward_item:'coins', reward_count:10}}"));
        show(controller);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(!shown(controller.session.closeButton));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown(controller.session.closeButton));
        // The listener given to the ad has been wrapped, so reward callbacks arrive on the main
        // thread. The reward takes its count and type from extra.
        assertTrue(controller.adItem.listener instanceof MainThreadRewardedListener);
        // No dismissed callback here, because nothing was closed.
        assertEquals(List.of("impression", "reward 10 coins"), calls);
    }

    @Test
    public void pageTrackerWithoutAListenerFinishesItsLoad() {
        // A null listener must not stop the load from completing, and firstLoad is still cleared.
        WebPageLoadTracker tracker = new WebPageLoadTracker(null);
        tracker.onLoadComplete();
        assertFalse(tracker.firstLoad);
    }
}
