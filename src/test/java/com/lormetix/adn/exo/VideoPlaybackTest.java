package com.lormetix.adn.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.controller.AdController;
import com.lormetix.adn.event.AdEvent;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.listener.PlayerCallback;
import com.lormetix.adn.listener.VideoPlayer;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.playback.VideoAdPlayer;
import com.lormetix.adn.request.AdInternalError;
import com.lormetix.adn.request.AdRequestListener;
import com.lormetix.adn.request.AdRequester;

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
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest extends SdkTestSupport {
    String url;

    @Before
    public void start() {
        url = server.url("/media/ad.mp4");
        // The caches are reset so the config the superclass loaded is read afresh.
        ExoStatus.available = null;
        ExoFlags.flagsCache = null;
    }

    @After
    public void stop() {
        PlayerPool.clear();
    }

    /**
     * Lets the main looper and the player's own thread run, 10 ms of the clock at a time.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, or 10 s of looper time. The 2 ms real sleep lets the player's own
        // thread advance.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /**
     * Records each callback's name in order. The tests compare these sequences, and ExoRulesTest
     * uses this too.
     */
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
    public void precachedVideoOfALoadedAdPlaysFromTheCacheThroughItsStatesToTheEnd() throws Exception {
        // The listener ignores results; the wait below is on the logged events instead.
        AdRequester.of("lx_rewarded").requestAds(new AdConfig(), LormeTixAdFormat.REWARDED, new AdRequestListener() {
            public void onError(AdInternalError error) {
            }

            public void onAds(List<Pair<LormeTixAd, LoadedAdInstance>> ads) {
            }
        });
        List<AdEvent> events = new ArrayList<>();
        SdkTestSupport.waitFor(() -> {
            // Events are gathered across polls, so one returned in an earlier round still counts.
            events.addAll(EventLogger.drain());
            return events.stream().anyMatch(e -> e.toJson().optInt("event_id") == 6000906);
        });
        assertTrue(SafePlayers.canPlay(url));
        // Fetch count before playing. An equal count afterwards shows playback read from the cache
        // and made no request.
        int fetched = server.received("/media/ad.mp4").size();

        Recorder recorder = new Recorder();
        VideoPlayer player = SafePlayers.create(RuntimeEnvironment.getApplication(), recorder, true);
        player.initPlayer();
        player.setDataSource(url);
        player.play();
        idleUntil(() -> recorder.events.contains("completion"));

        // Buffering starts before prepared and ends before started.
        assertEquals(Arrays.asList("preparing", "bufferingStart", "prepared", "bufferingEnd", "started", "completion"),
                recorder.events);
        assertTrue(player.getCurrentPosition() >= 1000);
        assertEquals(fetched, server.received("/media/ad.mp4").size());
        player.close();
    }

    @Test
    public void aRestartedPlayerReportsTheEndOfItsNewSource() throws Exception {
        Recorder recorder = new Recorder();
        VideoPlayer player = SafePlayers.create(RuntimeEnvironment.getApplication(), recorder, true);
        player.initPlayer();
        player.setDataSource(url);
        player.play();
        idleUntil(() -> recorder.events.contains("started"));
        // After restart, the last two events must come from the new source's own start and end.
        player.restart();
        player.setDataSource(url);
        player.play();
        idleUntil(() -> recorder.events.contains("completion"));
        assertEquals(Arrays.asList("started", "completion"), recorder.events.subList(recorder.events.size() - 2, recorder.events.size()));
        player.close();
    }

    @Test
    public void aPausedPlayerStaysPausedWhenItsSurfaceIsResized() throws Exception {
        Recorder recorder = new Recorder();
        VideoPlayer player = SafePlayers.create(RuntimeEnvironment.getApplication(), recorder, true);
        player.initPlayer();
        // Duration is 0 before any source is set.
        assertEquals(0, player.getDuration());
        player.setDataSource(url);
        player.play();
        idleUntil(() -> recorder.events.contains("started"));
        player.pause();
        // A surface resize must not resume a paused player, so started stays at one.
        player.onSurfaceSizeChanged(64, 64);
        assertFalse(player.isPlaying());
        assertEquals(1, recorder.events.stream().filter("started"::equals).count());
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
        // The view registers itself as the controller's videoPlayer when constructed.
        assertSame(view, controller.videoPlayer);

        activity.setContentView(view);
        // Playback starts once the view is attached; a position past 200 ms shows it is running.
        idleUntil(() -> view.getCurrentPosition() > 200);
        assertTrue(view.isPlaying());

        // Visibility changes pause and resume playback at once, with no looper run in between.
        view.setVisibility(View.GONE);
        assertFalse(view.isPlaying());
        view.setVisibility(View.VISIBLE);
        assertTrue(view.isPlaying());

        // After the end, the state machine rests in completedState and the view is not playing.
        idleUntil(() -> view.stateMachine.state == view.stateMachine.completedState);
        assertSame(view.stateMachine.completedState, view.stateMachine.state);
        assertFalse(view.isPlaying());
        view.release();
    }
}
