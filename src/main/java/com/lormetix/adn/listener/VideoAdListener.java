package com.lormetix.adn.listener;

/**
 * Only onVideoReady and onVideoReplay have defaults; implementers must supply every other
 * callback.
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
}
