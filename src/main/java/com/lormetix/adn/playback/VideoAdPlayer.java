package com.lormetix.adn.playback;

import android.content.Context;
import android.view.View;

import com.lormetix.adn.controller.AdController;
import com.lormetix.adn.exo.SafePlayers;
import com.lormetix.adn.fullscreen.VideoPlayer;
import com.lormetix.adn.listener.PlayerCallback;

/**
 * The video view of an ad: a fullscreen.VideoPlayer over the low-level player SafePlayers makes
 * (a child view). It becomes its controller's videoPlayer, turns the player's events into the video
 * callbacks of a VideoStateMachine, and drives that machine from its own visibility, so the video
 * plays while the view shows and pauses while it is hidden. Without a usable player the controller
 * keeps no video and the machine stays idle.
 */
public class VideoAdPlayer extends VideoPlayer implements PlayerCallback {
    public final com.lormetix.adn.listener.VideoPlayer player;
    public final VideoStateMachine stateMachine;
    public boolean started;
    public boolean resumeOnReturn;

    public VideoAdPlayer(Context context, AdController controller, String url) {
        super(context);
        // May be null; every use of player below checks for it.
        player = SafePlayers.create(context, this, true);
        if (player != null) {
            // Only with a player does the controller get a video view.
            controller.videoPlayer = this;
        }
        // Made even without a player, so visibility, detach and release always have a machine to
        // call; it just never hears player events.
        stateMachine = new VideoStateMachine(controller);
        if (player != null) {
            // The player is itself a View and fills this one.
            addView((View) player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            player.initPlayer();
            player.setDataSource(url);
        }
    }

    @Override
    public void play() {
        if (player != null) {
            player.play();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
            // An outside pause is told to the machine; pauseInternal below is not, as
            // resumeInternal undoes it.
            stateMachine.onVideoPause();
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public void pauseInternal() {
        // Remembers whether the video was playing, so resumeInternal restarts only what this
        // paused; an already paused video stays paused.
        resumeOnReturn = isPlaying();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void resumeInternal() {
        if (resumeOnReturn) {
            // Cleared first so a second resumeInternal does not start playback again.
            resumeOnReturn = false;
            play();
        }
    }

    /**
     * Hands the player back (to the pool when it may be reused); the view shows nothing after it.
     */
    public void release() {
        // The machine hears of the release before the player closes.
        stateMachine.onBeforeVideoViewRelease();
        if (player != null) {
            player.close();
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        stateMachine.tryPlay(isVisible);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stateMachine.onViewDetached();
    }

    @Override
    public void onPreparing() {
        stateMachine.onVideoLoadingStart();
    }

    @Override
    public void onPrepared(int width, int height) {
        // Prepared means both loaded and ready, told in that order.
        stateMachine.onVideoLoaded();
        stateMachine.onVideoReady();
    }

    @Override
    public void onStarted() {
        // The first start is onVideoStart; every later one is a resume, since started is never
        // cleared.
        if (started) {
            stateMachine.onVideoResume();
        } else {
            started = true;
            stateMachine.onVideoStart();
        }
    }

    @Override
    public void onBufferingStart() {
        stateMachine.onVideoLoadingStart();
    }

    @Override
    public void onBufferingEnd() {
        stateMachine.onVideoLoadingEnd();
    }

    @Override
    public void onCompletion() {
        stateMachine.onVideoComplete();
    }

    @Override
    public void onError(int code, Exception e) {
        stateMachine.onVideoError(code, e);
    }

    /**
     * Size changes are ignored; the player fills the view.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    /**
     * The surface went away: playback stops until the ad resumes it.
     */
    @Override
    public void onViewDestroy() {
        stateMachine.onVideoStop();
    }
}
