package com.lormetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.ads.banner.BannerAdListener;
import com.lormetix.adn.ads.banner.BannerAdView;
import com.lormetix.adn.ads.rewarded.RewardItem;
import com.lormetix.adn.ads.rewarded.RewardedAdListener;
import com.lormetix.adn.fullscreen.AdActivity;
import com.lormetix.adn.fullscreen.AdControllerFactory;
import com.lormetix.adn.fullscreen.AdSession;
import com.lormetix.adn.fullscreen.FullscreenAdController;
import com.lormetix.adn.request.RequestStatistics;
import com.lormetix.adn.stats.StatsUploader;
import com.lormetix.stub.AdServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// The host app's part for lormetix clicks, fullscreen ads and banners: it starts the ad server stand-in and the
// SDK, shows an interstitial, a rewarded and an app-open ad in their Activity (countdown, skip, a click on each,
// close), then a banner that is clicked and refreshes, and a video banner; it prints the listener calls, the intent
// each click started and what the stand-in received.
@RunWith(RobolectricTestRunner.class)
public class ClicksAndFullscreenExample {
    /**
     * These are set at the start of run() and read by the helpers, so the helpers only work after
     * that.
     */
    private AdServer server;
    private Application app;

    @Test
    public void run() throws Exception {
        LormetixHost host = new LormetixHost();
        server = host.server;
        app = host.app;
        host.startSdk();

        // The interstitial is skipped; the rewarded and app-open ads are waited out to their end.
        showFullscreen("lx_interstitial", LormeTixAdFormat.INTERSTITIAL, false);
        showFullscreen("lx_rewarded", LormeTixAdFormat.REWARDED, true);
        showFullscreen("lx_app_open", LormeTixAdFormat.APP_OPEN, true);
        showBanner();
        showVideoBanner();

        // This is printed only after every ad and banner is done, so it holds the clicks of all of
        // them.
        for (String body : server.received("/click")) {
            System.out.println("stand-in /click received " + body);
        }
        System.out.println("stand-in /track received " + server.received("/track"));
        for (String body : server.received("/imp")) {
            JSONObject imp = new JSONObject(body);
            System.out.println("stand-in /imp received event " + imp.getInt("event_id") + " for " + imp.optString("ad_id"));
        }
        // The SDK uploads the events logged so far every 30 s.
        int uploaded = server.received("/report").size();
        // This waits for one report beyond those already received. The timeout is the interval
        // plus 10 s, in ms: with a 30 s interval that is 40000 ms.
        List<String> reports = server.await("/report", uploaded + 1, (StatsUploader.INTERVAL_SECONDS + 10) * 1000);
        List<Integer> ids = new ArrayList<>();
        for (String body : reports) {
            JSONObject report = new JSONObject(body);
            // Reports without an events field are not event uploads and add no ids.
            if (!report.has("events")) continue;
            // The events field is a string holding a JSON array, so it is parsed a second time.
            JSONArray events = new JSONArray(report.getString("events"));
            for (int i = 0; i < events.length(); i++) ids.add(events.getJSONObject(i).getInt("event_id"));
        }
        System.out.println("stand-in /report received event ids " + ids);
        server.stop();
    }

    // Loads the placement, shows its ad in the SDK's Activity, lets the countdown run, clicks the ad, leaves the
    // app for the page the click opened and comes back, then skips (or waits for the end) and closes.
    private void showFullscreen(String placementId, LormeTixAdFormat format, boolean waitForEnd) throws Exception {
        AdItem item = LormetixHost.load(placementId, format);
        item.listener = new PrintingListener(placementId);
        FullscreenAdController controller = AdControllerFactory.create(item);
        System.out.println(placementId + ": " + item.getAdId() + " shown by " + controller.getClass().getSimpleName());
        controller.show(app);
        // getNextStartedActivity removes this intent from the queue, so the later wait sees only
        // the intent the click starts.
        Intent start = shadowOf(app).getNextStartedActivity();
        ActivityController<AdActivity> activity = Robolectric.buildActivity(AdActivity.class, start).setup();
        // What the window manager does on a device: it shows the Activity's window (a video plays only then).
        activity.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        AdSession session = controller.session;
        // An ad without a video has no player, so this wait ends at once.
        SdkTestSupport.waitFor(() -> controller.videoPlayer == null || controller.videoPlayer.isPlaying());
        for (int second = 1; second <= 3; second++) {
            // Each step moves the main looper's clock 1 s forward and runs the tasks that are due
            // by then.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println(placementId + ": after " + second + " s countdown "
                    + (session.countdown.getVisibility() == View.VISIBLE ? session.countdown.getText() : "over") + ", skip " + shown(session.skipButton)
                    + ", close " + shown(session.closeButton));
        }
        session.image.performClick();
        Intent opened = awaitStartedActivity();
        System.out.println(placementId + ": click started " + opened + " data=" + opened.getData());
        // The 4 s pass while the Activity is stopped, as if the user were on the opened page.
        activity.pause().stop();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        activity.restart().start().resume();
        ShadowLooper.idleMainLooper();
        if (waitForEnd) {
            // This moves 13 s further, about 20 s after the show once the 3 s countdown and the 4
            // s away are counted.
            ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
            System.out.println(placementId + ": after the display time, close " + shown(session.closeButton)
                    + (item.isVideo() ? ", video ended " + session.isVideoCompleted() + ", end card " + (controller.childContainer != null)
                    + ", plays counted by the request throttle " + RequestStatistics.getInstance().playEvents.size() : ""));
        } else {
            // This is one more second before the skip, 8 s after the show in all.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println(placementId + ": skippable, skip " + shown(session.skipButton));
            session.skipButton.performClick();
            System.out.println(placementId + ": skipped, close " + shown(session.closeButton));
        }
        // The close button is pressed on both paths, after the skip or after the end.
        session.closeButton.performClick();
        ShadowLooper.idleMainLooper();
        System.out.println(placementId + ": closed, Activity finishing=" + activity.get().isFinishing());
        // The Activity is destroyed so the next showFullscreen starts from a fresh one built from
        // its own intent.
        activity.pause().stop().destroy();
    }

    // A banner in the app's Activity: it loads, is clicked, and reloads after its refresh interval.
    private void showBanner() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(host, "lx_banner");
        host.setContentView(banner);
        PrintingListener listener = new PrintingListener("lx_banner");
        banner.setListener(listener);
        banner.loadAd(new AdConfig());
        // This waits until the banner has a session, that is, an ad is on screen with an image to
        // click.
        SdkTestSupport.waitFor(() -> banner.refreshTimer != null && banner.refreshTimer.session != null);
        banner.refreshTimer.session.image.performClick();
        Intent opened = awaitStartedActivity();
        System.out.println("lx_banner: click started " + opened + " data=" + opened.getData());

        // The request count is taken before the refresh so the print shows the reload's new
        // request.
        int requests = server.received("/ad").size();
        ShadowLooper.idleMainLooper(banner.refreshIntervalSeconds, TimeUnit.SECONDS);
        // The reload shows up as a second impression on the same listener.
        SdkTestSupport.waitFor(() -> Collections.frequency(listener.calls, "onAdImpression") == 2);
        System.out.println("lx_banner: after " + banner.refreshIntervalSeconds + " s the banner reloaded: ad requests " + requests
                + " -> " + server.received("/ad").size());
        banner.destroy();
    }

    // A video banner: its video plays while the banner shows and pauses while it is hidden.
    private void showVideoBanner() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // The window is made visible before the banner is added, since a video plays only in a
        // shown window.
        host.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        BannerAdView banner = new BannerAdView(host.get(), "lx_banner_video");
        host.get().setContentView(banner);
        banner.setListener(new PrintingListener("lx_banner_video"));
        banner.loadAd(new AdConfig());
        // A position past 200 ms shows the video is actually playing, not just prepared.
        SdkTestSupport.waitFor(() -> banner.refreshTimer != null && banner.refreshTimer.videoPlayer != null
                && banner.refreshTimer.videoPlayer.getCurrentPosition() > 200);
        System.out.println("lx_banner_video: shown, video playing=" + banner.refreshTimer.videoPlayer.isPlaying()
                + " at " + banner.refreshTimer.videoPlayer.getCurrentPosition() + " ms");
        banner.setVisibility(View.GONE);
        System.out.println("lx_banner_video: banner hidden, video playing=" + banner.refreshTimer.videoPlayer.isPlaying());
        banner.setVisibility(View.VISIBLE);
        System.out.println("lx_banner_video: banner shown again, video playing=" + banner.refreshTimer.videoPlayer.isPlaying());
        banner.destroy();
    }

    private Intent awaitStartedActivity() throws Exception {
        // peek leaves the intent queued while the wait polls; getNextStartedActivity then takes
        // it, so the next wait needs a new start.
        SdkTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * INVISIBLE and GONE both count as hidden.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    // The app's listener: prints each call and keeps its name.
    private static class PrintingListener implements RewardedAdListener, BannerAdListener {
        private final String name;
        /**
         * waitFor reads this list on the test thread while the SDK's callbacks add to it. A
         * CopyOnWriteArrayList allows that without a lock.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        PrintingListener(String name) {
            this.name = name;
        }

        private void print(String call, Object detail) {
            calls.add(call);
            System.out.println(name + ": listener " + call + " " + detail);
        }

        @Override
        public void onAdLoaded(LormeTixAd ad) {
            print("onAdLoaded", ad.getAdId());
        }

        @Override
        public void onAdFailed(LormeTixAdError error) {
            print("onAdFailed", error);
        }

        @Override
        public void onAdShowFailed(LormeTixAd ad, LormeTixAdError error) {
            print("onAdShowFailed", error);
        }

        @Override
        public void onAdImpression(LormeTixAd ad) {
            print("onAdImpression", ad.getAdId());
        }

        @Override
        public void onAdClicked(LormeTixAd ad) {
            print("onAdClicked", ad.getAdId());
        }

        @Override
        public void onAdDismissed(LormeTixAd ad) {
            print("onAdDismissed", ad.getAdId());
        }

        @Override
        public void onUserEarnedReward(LormeTixAd ad, RewardItem reward) {
            print("onUserEarnedReward", reward.getAmount() + " " + reward.getType());
        }
    }
}
