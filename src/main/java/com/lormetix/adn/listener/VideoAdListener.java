package com.lormetix.adn.listener;

/**
 * onVideoReady, onVideoReplay and the player-state callbacks (loading, stop, release) have
 * defaults; implementers must supply every other callback.
 */
public interface VideoAdListener {
    default void onVideoReady() {}
    void onVideoError(int errorCode, Exception e);
    void onVideoLoaded();
    void onVideoStart();
    void onVideoResume();
    void onVideoComplete();
    void onVideoSkipped();
    void onVideoRewardSkipped();
    default void onVideoReplay() {}
    void onRewardEarned();
    void onVideoPause();
    void onVideoClosed();
    default void onVideoLoadingStart() {}
    default void onVideoLoadingEnd() {}
    default void onVideoStop() {}
    default void onBeforeVideoViewRelease() {}
}
