/*
 * Drives ad video playback from visibility changes, pause and resume requests and player
 * callbacks. Each request goes to the current state, and when that state reports true the machine
 * swaps in the next state object, so the states act and the machine picks transitions. Visible
 * leads to pausedState, hidden to playingState, pause to startState, resume to pausedState, and
 * completion, stop or error to completedState.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.controller.AdController;
import com.lormetix.adn.fullscreen.VideoPlayer;
import com.lormetix.adn.listener.VideoAdListener;

public class VideoStateMachine extends PlaybackState implements VideoAdListener {
    public PausedState pausedState;
    public PlayingState playingState;
    public StartState startState;
    public ResumeState completedState;
    public PlaybackState state;
    public boolean visible;

    public VideoStateMachine(AdController player) {
        super(player);
        // Without video content only an idle state exists, whose try methods all return false, so
        // requests never move it.
        if (player.hasVideoContent()) {
            pausedState = new PausedState(player);
            playingState = new PlayingState(player);
            startState = new StartState(player);
            completedState = new ResumeState(player);
            state = new AutoplayState(player);
        } else {
            state = new IdleState(player);
        }
    }

    @Override
    public boolean tryPlay(boolean isVisible) {
        // Repeated reports of the same visibility are ignored, so the video is not restarted or
        // paused twice; every path returns true.
        if (visible == isVisible) {
            return true;
        }
        visible = isVisible;
        log("onVisibleChanged");
        if (state.tryPlay(visible)) {
            // For example, from the initial state becoming visible plays the video and moves to
            // pausedState; hiding it then pauses and moves to playingState.
            state = visible ? pausedState : playingState;
        }
        return true;
    }

    @Override
    public boolean tryPause() {
        if (state.tryPause()) {
            state = startState;
        }
        return true;
    }

    @Override
    public boolean tryResume() {
        // Resuming from any state except the paused or idle one plays the video and returns to
        // pausedState.
        if (state.tryResume()) {
            state = pausedState;
        }
        return true;
    }

    /**
     * Sets visible to false without consulting the state, so a later tryPlay(true) is not ignored
     * as a repeat; only from pausedState does it pause a playing video and hand over to
     * playingState.
     */
    public void onViewDetached() {
        visible = false;
        log("onViewDetachedOrInVisible");
        if (state == pausedState) {
            VideoPlayer videoPlayer = player.videoPlayer;
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            state = playingState;
        }
    }

    @Override
    public void onVideoReady() {
        log("onVideoReady");
    }

    @Override
    public void onVideoComplete() {
        state = completedState;
        log("onVideoComplete");
    }

    @Override
    public void onVideoStart() {
        log("onVideoStart");
    }

    @Override
    public void onBeforeVideoViewRelease() {
        log("onBeforeVideoViewRelease");
    }

    @Override
    public void onVideoResume() {
        log("onVideoResume");
    }

    @Override
    public void onVideoLoadingEnd() {
        log("onLoadingEnd");
    }

    @Override
    public void onVideoLoadingStart() {
        log("onLoadingStart");
    }

    @Override
    public void onVideoPause() {
        log("onVideoPause");
    }

    @Override
    public void onVideoStop() {
        state = completedState;
        log("onVideoStop");
    }

    @Override
    public void onVideoError(int errCode, Exception e) {
        state = completedState;
        log("onVideoError, errCode: " + errCode);
    }

    @Override
    public void onVideoLoaded() {
        log("onVideoLoaded");
    }

    @Override
    public void onVideoSkipped() {
        log("onVideoSkipped");
    }

    @Override
    public void onVideoRewardSkipped() {
        log("onVideoRewardSkipped");
    }

    @Override
    public void onRewardEarned() {
        log("onRewardEarned");
    }

    @Override
    public void onVideoClosed() {
        log("onVideoClosed");
    }

    public final void log(String event) {
    }
}
