package com.lormetix.adn.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.banner.BannerAdListener;
import com.lormetix.adn.ads.banner.BannerAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BannerRefreshTest extends SdkTestSupport {
    BannerAdView banner;
    List<String> calls = new ArrayList<>();

    @Before
    public void load() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new BannerAdView(host, "lx_banner");
        host.setContentView(banner);
        banner.setListener(new BannerAdListener() {
            public void onAdLoaded(LormeTixAd ad) { calls.add("loaded"); }
            public void onAdFailed(LormeTixAdError error) { calls.add("failed"); }
            public void onAdImpression(LormeTixAd ad) { calls.add("impression"); }
        });
        banner.loadAd(new AdConfig());
        // Every test starts with one banner shown, so one /ad request is already counted.
        SdkTestSupport.waitFor(() -> calls.contains("impression"));
    }

    // Runs the main looper's clock on by the seconds, then gives the stand-in time to answer.
    void pass(int seconds) throws Exception {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void bannerShowsAndReloadsAfterItsInterval() throws Exception {
        assertEquals(List.of("loaded", "impression"), calls);
        assertTrue(banner.refreshTimer.session.getView().isShown());
        // At 14 s no refresh has been asked for, and the 15th second brings the second /ad, so the
        // refresh interval is 15 s.
        pass(14);
        assertEquals(1, server.received("/ad").size());
        pass(1);
        assertEquals(2, server.received("/ad").size());
        assertEquals(List.of("loaded", "impression", "loaded", "impression"), calls);
    }

    @Test
    public void failedRefreshIsRetriedAfterTheInterval() throws Exception {
        // Only the refresh at 15 s fails. It reports "failed", and the retry comes a full interval
        // later, at 30 s.
        server.failNext("/ad", 1);
        pass(15);
        assertEquals(List.of("loaded", "impression", "failed"), calls);
        pass(14);
        assertEquals(2, server.received("/ad").size());
        pass(1);
        assertEquals(3, server.received("/ad").size());
        // Index 3 is the entry after "failed", so this shows the retry loaded.
        assertEquals("loaded", calls.get(3));
    }

    @Test
    public void bannerVideoPlaysWhileTheBannerShows() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // The banner must count as shown for its video to play, so the app's window is marked
        // visible.
        host.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        BannerAdView video = new BannerAdView(host.get(), "lx_banner_video");
        host.get().setContentView(video);
        video.loadAd(new AdConfig());
        SdkTestSupport.waitFor(() -> video.refreshTimer != null && video.refreshTimer.videoPlayer != null
                && video.refreshTimer.videoPlayer.isPlaying());
        assertTrue(video.refreshTimer.videoPlayer.isPlaying());
        // Hiding the banner stops the video at once, with no looper run in between.
        video.setVisibility(View.GONE);
        assertFalse(video.refreshTimer.videoPlayer.isPlaying());
    }

    @Test
    public void destroyedBannerLoadsNoMore() throws Exception {
        banner.destroy();
        // 60 s is four intervals. A destroyed banner makes no request in that time and keeps no
        // child view.
        pass(60);
        assertEquals(1, server.received("/ad").size());
        assertEquals(0, banner.getChildCount());
    }
}
