package com.lormetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Pair;
import android.view.View;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.ads.banner.BannerAdListener;
import com.lormetix.adn.ads.banner.BannerAdView;
import com.lormetix.adn.ads.rewarded.RewardItem;
import com.lormetix.adn.ads.rewarded.RewardedAdListener;
import com.lormetix.adn.config3.AdSession;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.fullscreen.AdActivity;
import com.lormetix.adn.fullscreen.AdControllerFactory;
import com.lormetix.adn.fullscreen.FullscreenAdController;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.request.RequestStatistics;
import com.lormetix.adn.request.AdInternalError;
import com.lormetix.adn.request.AdRequestListener;
import com.lormetix.adn.request.AdRequester;
import com.lormetix.adn.stats.StatsUploader;
import com.lormetix.stub.AdServer;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// The host app's part for lormetix clicks, fullscreen ads and banners: it starts the ad server stand-in and the
// SDK, shows an interstitial, a rewarded and an app-open ad in their Activity (countdown, skip, a click on each,
// close), then a banner that refreshes, retries after a failed refresh and is destroyed; it prints the listener
// calls, the intent each click started and what the stand-in received.
@RunWith(RobolectricTestRunner.class)
public class ClicksAndFullscreenExample {
    private AdServer server;
    private Application app;

    @Test
    public void run() throws Exception {
        server = AdServer.start();
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app, new AppContextHolder.Settings("lx-demo-app", server.url("/config"), false));
        waitFor(() -> !ConfigCacheWriter.getUrl().isEmpty());

        showFullscreen("lx_interstitial", LormeTixAdFormat.INTERSTITIAL, false);
        showFullscreen("lx_rewarded", LormeTixAdFormat.REWARDED, true);
        showFullscreen("lx_app_open", LormeTixAdFormat.APP_OPEN, true);
        showBanner();
        showVideoBanner();

        for (String body : server.received("/click")) {
            System.out.println("stand-in /click received " + body);
        }
        System.out.println("stand-in /track received " + server.received("/track"));
        for (String body : server.received("/imp")) {
            JSONObject imp = new JSONObject(body);
            System.out.println("stand-in /imp received event " + imp.getInt("event_id") + " for " + imp.optString("ad_id"));
        }
        int uploaded = server.received("/report").size();
        StatsUploader.getInstance().upload();
        List<String> reports = server.await("/report", uploaded + 1, 5000);
        List<Integer> ids = new ArrayList<>();
        for (String body : reports) {
            JSONObject report = new JSONObject(body);
            if (!report.has("events")) continue;
            JSONArray events = new JSONArray(report.getString("events"));
            for (int i = 0; i < events.length(); i++) ids.add(events.getJSONObject(i).getInt("event_id"));
        }
        System.out.println("stand-in /report received event ids " + ids);
        server.stop();
    }

    // Loads the placement, shows its ad in the SDK's Activity, lets the countdown run, clicks the ad, leaves the
    // app for the page the click opened and comes back, then skips (or waits for the end) and closes.
    private void showFullscreen(String placementId, LormeTixAdFormat format, boolean waitForEnd) throws Exception {
        AdItem item = load(placementId, format);
        item.listener = new PrintingListener(placementId);
        FullscreenAdController controller = AdControllerFactory.create(item);
        System.out.println(placementId + ": " + item.getAdId() + " shown by " + controller.getClass().getSimpleName());
        controller.show(app);
        Intent start = shadowOf(app).getNextStartedActivity();
        ActivityController<AdActivity> activity = Robolectric.buildActivity(AdActivity.class, start).setup();
        // What the window manager does on a device: it shows the Activity's window (a video plays only then).
        activity.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        AdSession session = controller.session;
        waitFor(() -> controller.videoPlayer == null || controller.videoPlayer.isPlaying());
        for (int second = 1; second <= 3; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println(placementId + ": after " + second + " s countdown "
                    + (session.countdown.getVisibility() == View.VISIBLE ? session.countdown.getText() : "over") + ", skip " + shown(session.skipButton)
                    + ", close " + shown(session.closeButton));
        }
        session.image.performClick();
        Intent opened = awaitStartedActivity();
        System.out.println(placementId + ": click started " + opened + " data=" + opened.getData());
        activity.pause().stop();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        activity.restart().start().resume();
        ShadowLooper.idleMainLooper();
        if (waitForEnd) {
            ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
            System.out.println(placementId + ": after the display time, close " + shown(session.closeButton)
                    + (item.isVideo() ? ", video ended " + session.isVideoCompleted() + ", end card " + (controller.childContainer != null)
                    + ", plays counted by the request throttle " + RequestStatistics.getInstance().playEvents.size() : ""));
        } else {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println(placementId + ": skippable, skip " + shown(session.skipButton));
            session.skipButton.performClick();
            System.out.println(placementId + ": skipped, close " + shown(session.closeButton));
        }
        session.closeButton.performClick();
        ShadowLooper.idleMainLooper();
        System.out.println(placementId + ": closed, Activity finishing=" + activity.get().isFinishing());
        activity.pause().stop().destroy();
    }

    // A banner in the app's Activity: it loads, is clicked, refreshes after its interval, retries after a failed
    // refresh, and once destroyed loads no more.
    private void showBanner() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(host, "lx_banner");
        host.setContentView(banner);
        banner.setListener(new PrintingListener("lx_banner"));
        banner.loadAd(new AdConfig());
        waitFor(() -> banner.refreshTimer != null && banner.refreshTimer.session != null);
        banner.refreshTimer.session.image.performClick();
        Intent opened = awaitStartedActivity();
        System.out.println("lx_banner: click started " + opened + " data=" + opened.getData());

        int requests = server.received("/ad").size();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        waitFor(() -> server.received("/ad").size() > requests);
        waitFor(() -> false, 500);
        System.out.println("lx_banner: after 15 s the banner reloaded: ad requests " + requests + " -> " + server.received("/ad").size());

        server.failNext("/ad", 1);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        waitFor(() -> server.received("/ad").size() > requests + 1);
        waitFor(() -> false, 500);
        System.out.println("lx_banner: refresh answered HTTP 500; retrying in " + banner.refreshIntervalSeconds + " s");
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        waitFor(() -> server.received("/ad").size() > requests + 2);
        waitFor(() -> false, 500);

        banner.destroy();
        int atDestroy = server.received("/ad").size();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> false, 500);
        System.out.println("lx_banner: destroyed; ad requests " + atDestroy + " then, " + server.received("/ad").size()
                + " a minute later");
    }

    // A video banner: its video plays while the banner shows and pauses while it is hidden.
    private void showVideoBanner() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        host.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        BannerAdView banner = new BannerAdView(host.get(), "lx_banner_video");
        host.get().setContentView(banner);
        banner.setListener(new PrintingListener("lx_banner_video"));
        banner.loadAd(new AdConfig());
        waitFor(() -> banner.refreshTimer != null && banner.refreshTimer.videoPlayer != null
                && banner.refreshTimer.videoPlayer.getCurrentPosition() > 200);
        System.out.println("lx_banner_video: shown, video playing=" + banner.refreshTimer.videoPlayer.isPlaying()
                + " at " + banner.refreshTimer.videoPlayer.getCurrentPosition() + " ms");
        banner.setVisibility(View.GONE);
        System.out.println("lx_banner_video: banner hidden, video playing=" + banner.refreshTimer.videoPlayer.isPlaying());
        banner.setVisibility(View.VISIBLE);
        System.out.println("lx_banner_video: banner shown again, video playing=" + banner.refreshTimer.videoPlayer.isPlaying());
        banner.destroy();
    }

    private AdItem load(String placementId, LormeTixAdFormat format) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        AdRequester.of(placementId).requestAds(new AdConfig(), format, new AdRequestListener() {
            @Override
            public void onError(AdInternalError error) {
                result.set(error);
            }

            @Override
            public void onAds(List<Pair<LormeTixAd, LoadedAdInstance>> ads) {
                result.set(ads.get(0).second);
            }
        });
        waitFor(() -> result.get() != null);
        if (!(result.get() instanceof AdItem)) throw new AssertionError(placementId + ": " + result.get());
        return (AdItem) result.get();
    }

    private Intent awaitStartedActivity() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10000);
    }

    // Waits while the main looper runs what the SDK posted to it (without moving its clock).
    private static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    // The app's listener: prints each call.
    private static class PrintingListener implements RewardedAdListener, BannerAdListener {
        private final String name;

        PrintingListener(String name) {
            this.name = name;
        }

        @Override
        public void onAdLoaded(LormeTixAd ad) {
            System.out.println(name + ": listener onAdLoaded " + ad.getAdId());
        }

        @Override
        public void onAdFailed(LormeTixAdError error) {
            System.out.println(name + ": listener onAdFailed " + error);
        }

        @Override
        public void onAdShowFailed(LormeTixAd ad, LormeTixAdError error) {
            System.out.println(name + ": listener onAdShowFailed " + error);
        }

        @Override
        public void onAdImpression(LormeTixAd ad) {
            System.out.println(name + ": listener onAdImpression " + ad.getAdId());
        }

        @Override
        public void onAdClicked(LormeTixAd ad) {
            System.out.println(name + ": listener onAdClicked " + ad.getAdId());
        }

        @Override
        public void onAdDismissed(LormeTixAd ad) {
            System.out.println(name + ": listener onAdDismissed " + ad.getAdId());
        }

        @Override
        public void onUserEarnedReward(LormeTixAd ad, RewardItem reward) {
            System.out.println(name + ": listener onUserEarnedReward " + reward.getAmount() + " " + reward.getType());
        }
    }
}
