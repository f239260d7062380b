package com.lormetix.adn.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.controller.AdController;
import com.lormetix.adn.fullscreen.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoStateMachineTest {
    /**
     * Records play and pause calls in order. The internal hooks do nothing, so only play and pause
     * show up.
     */
    static class FakeVideo extends VideoPlayer {
        final StringBuilder calls = new StringBuilder();
        boolean playing;

        FakeVideo() {
            super(RuntimeEnvironment.getApplication());
        }

        public void play() { calls.append("play "); playing = true; }
        public void pause() { calls.append("pause "); playing = false; }
        public boolean isPlaying() { return playing; }
        public int getCurrentPosition() { return 0; }
        public void pauseInternal() { }
        public void resumeInternal() { }
    }

    /**
     * The controller only hands the fake player to the state machine.
     */
    static VideoStateMachine machine(FakeVideo video) {
        AdController controller = new AdController() {
        };
        controller.videoPlayer = video;
        return new VideoStateMachine(controller);
    }

    @Test
    public void playsWhenShownPausesWhenHiddenAndIgnoresRepeats() {
        FakeVideo video = new FakeVideo();
        VideoStateMachine machine = machine(video);
        // Hiding before anything plays does nothing. The first visible call plays, a repeated
        // visible call is ignored, and hiding pauses.
        machine.tryPlay(false);
        machine.tryPlay(true);
        machine.tryPlay(true);
        machine.tryPlay(false);
        machine.tryPlay(true);
        assertEquals("play pause play ", video.calls.toString());

        // Detaching pauses just as hiding does, and the next visible call plays again.
        machine.onViewDetached();
        assertEquals("play pause play pause ", video.calls.toString());
        machine.tryPlay(false);
        machine.tryPlay(true);
        assertEquals("play pause play pause play ", video.calls.toString());
    }

    @Test
    public void autoplayOffWaitsForResumeAndAnEndedVideoOnlyResumes() {
        FakeVideo video = new FakeVideo();
        // With autoplay off, becoming visible does not start playback; only tryResume does.
        video.adConfig = new AdConfig();
        video.adConfig.autoplay = false;
        VideoStateMachine machine = machine(video);
        machine.tryPlay(true);
        assertEquals("", video.calls.toString());
        machine.tryResume();
        assertEquals("play ", video.calls.toString());
        assertSame(machine.pausedState, machine.state);

        // After completion, visibility changes and tryPause make no calls, but tryResume still
        // plays again.
        machine.onVideoComplete();
        machine.tryPlay(false);
        machine.tryPlay(true);
        machine.tryPause();
        assertEquals("play ", video.calls.toString());
        machine.tryResume();
        assertEquals("play play ", video.calls.toString());
    }

    @Test
    public void withoutVideoEveryTransitionIsRefused() {
        // With no video player, the state stays IdleState whichever call is made.
        VideoStateMachine machine = new VideoStateMachine(new AdController() {
        });
        assertTrue(machine.state instanceof IdleState);
        assertTrue(machine.tryPlay(true) && machine.tryResume() && machine.tryPause());
        assertTrue(machine.state instanceof IdleState);
    }
}
