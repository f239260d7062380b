package com.lormetix.adn.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.controller.AdController;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.listener.PlayerCallback;
import com.lormetix.adn.listener.VideoPlayer;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.playback.VideoAdPlayer;
import com.lormetix.adn.source.AdSourceType;
import com.lormetix.stub.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    AdServer server;
    String url;

    @Before
    public void start() throws Exception {
        server = AdServer.start();
        url = server.url("/media/ad.mp4");
        AppContextHolder.init(RuntimeEnvironment.getApplication(), new AppContextHolder.Settings("app", server.url("/config"), false));
        ConfigManager.getInstance().load(server.config(), true);
        ExoStatus.available = null;
        ExoFlags.flagsCache = null;
    }

    @After
    public void stop() {
        PlayerPool.clear();
        server.stop();
    }

    /**
     * Lets the main looper and the player's own thread run, 10 ms of the clock at a time.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    static class Recorder implements PlayerCallback {
        final List<String> events = new ArrayList<>();
        public void onPreparing() { events.add("preparing"); }
        public void onPrepared(int w, int h) { events.add("prepared"); }
        public void onStarted() { events.add("started"); }
        public void onBufferingStart() { events.add("bufferingStart"); }
        public void onBufferingEnd() { events.add("bufferingEnd"); }
        public void onCompletion() { events.add("completion"); }
        public void onError(int code, Exception e) { events.add("error " + code); }
        public void onVideoSizeChanged(int w, int h) { events.add("size"); }
        public void onViewDestroy() { events.add("viewDestroy"); }
    }

    @Test
    public void preloadedVideoPlaysFromTheCacheThroughItsStatesToTheEnd() throws Exception {
        int size = AdServer.class.getResourceAsStream("media/ad.mp4").readAllBytes().length;
        CountDownLatch done = new CountDownLatch(1);
        AdItem item = new AdItem("app", "lx_rewarded", null, "r1", AdSourceType.REWARDVIDEOAD,
                new JSONObject().put("ad_id", "ad-rw-1"), null);
        SafePlayers.reportLoad(url, size, 16_000, new BandwidthMonitor(16_000, item) {
            @Override
            public void onFinished(String key, long fileSize, long downloadedBytes, long elapsedMillis) {
                super.onFinished(key, fileSize, downloadedBytes, elapsedMillis);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(SafePlayers.canPlay(url));
        assertTrue(EventLogger.drain().stream().anyMatch(e -> e.toJson().optInt("event_id") == 6000906));
        int fetched = server.received("/media/ad.mp4").size();

        Recorder recorder = new Recorder();
        VideoPlayer player = SafePlayers.create(RuntimeEnvironment.getApplication(), recorder, true);
        player.initPlayer();
        player.setDataSource(url);
        player.play();
        idleUntil(() -> recorder.events.contains("completion"));

        assertEquals(Arrays.asList("preparing", "bufferingStart", "prepared", "bufferingEnd", "started", "completion"),
                recorder.events);
        assertEquals(1000, player.getCurrentPosition());
        assertEquals(fetched, server.received("/media/ad.mp4").size());
        player.close();
    }

    @Test
    public void videoViewPlaysWhileShownAndPausesWhileHidden() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the window manager does on a device: it shows the app's window.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        AdController controller = new AdController() {
        };
        VideoAdPlayer view = new VideoAdPlayer(activity, controller, url);
        assertSame(view, controller.videoPlayer);

        activity.setContentView(view);
        idleUntil(() -> view.getCurrentPosition() > 200);
        assertTrue(view.isPlaying());

        view.setVisibility(View.GONE);
        assertFalse(view.isPlaying());
        view.setVisibility(View.VISIBLE);
        assertTrue(view.isPlaying());

        idleUntil(() -> view.stateMachine.state == view.stateMachine.completedState);
        assertSame(view.stateMachine.completedState, view.stateMachine.state);
        assertFalse(view.isPlaying());
        view.release();
    }
}
