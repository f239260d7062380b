package com.lormetix.adn.fullscreen;

import android.content.Context;
import android.widget.FrameLayout;

import com.lormetix.adn.ads.AdConfig;

/**
 * The video view of an ad, as its controller and playback states drive it. pause and play are
 * the user's or the ad's own decisions; pauseInternal and resumeInternal pause and resume around
 * a lifecycle change and keep the player's own state.
 */
public abstract class VideoPlayer extends FrameLayout {
    /**
     * The config the ad was requested with (autoplay among it); null when there was none.
     */
    public AdConfig adConfig;

    public VideoPlayer(Context context) {
        super(context);
    }

    /**
     * pause and play pair with each other; pauseInternal and resumeInternal pair separately.
     */
    public abstract void play();

    public abstract void pause();

    public abstract boolean isPlaying();

    /**
     * Playback position in ms.
     */
    public abstract int getCurrentPosition();

    public abstract void pauseInternal();

    public abstract void resumeInternal();
}
