package com.lormetix.adn.listener;

/**
 * Events of a low-level video player (exo/ExoPlayerView), in the order a playback reaches them:
 * preparing, prepared with the video size, started, buffering phases, then completion or an error.
 */
public interface PlayerCallback {
    void onPreparing();

    /**
     * The size first becomes known here; later changes arrive through onVideoSizeChanged.
     */
    void onPrepared(int width, int height);

    void onStarted();

    /**
     * Comes in pairs with onBufferingEnd while playback waits for data.
     */
    void onBufferingStart();

    void onBufferingEnd();

    void onCompletion();

    void onError(int code, Exception e);

    void onVideoSizeChanged(int width, int height);

    /**
     * The player's surface went away (a 0x0 size).
     */
    void onViewDestroy();
}
