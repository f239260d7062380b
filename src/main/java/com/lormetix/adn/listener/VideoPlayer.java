package com.lormetix.adn.listener;

import android.os.Handler;

/**
 * A low-level video player backend (exo/ExoPlayerView, made by exo/SafePlayers): initPlayer, then
 * setDataSource, play and pause; its events go to a PlayerCallback. Times are in ms.
 */
public interface VideoPlayer {
    int getPlayerVersion();

    int getThreadType();

    /**
     * Comes first; setDataSource, play and pause follow it.
     */
    void initPlayer();

    void setWorkHandler(Handler handler);

    boolean isDataSet();

    void free();

    /**
     * Both are in ms as ints, so the largest time they can express is about 24.8 days.
     */
    int getCurrentPosition();

    int getDuration();

    void restart();

    boolean isPlaying();

    boolean isValid();

    void close();

    void pause();

    void play();

    void reset();

    void setLooping(boolean looping);

    void seekTo(int ms);

    void setSpeed(float speed);

    void onSurfaceSizeChanged(int width, int height);

    void setDataSource(String url);

    void setVolume(float left, float right);
}
