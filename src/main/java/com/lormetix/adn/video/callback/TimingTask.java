package com.lormetix.adn.video.callback;

/**
 * Hears a video's playback as it happens; every hook is empty, a task overrides what it needs.
 * A player calls onStart, onReady, onStall, onStopped, onError and onFinish; onStart also reaches
 * onPlay and onStall also reaches onStuck, so a task can listen under either name.
 */
public abstract class TimingTask {
    /**
     * An override that skips super stops onPlay; the same goes for onStall and onStuck.
     * onStartTimeout is reached by neither.
     */
    public void onStart() {
        onPlay();
    }

    public void onReady() {
    }

    public void onStall(long ms) {
        onStuck(ms);
    }

    public void onStopped() {
    }

    public void onError(int what, Exception e) {
    }

    public void onFinish(long playedMs) {
    }

    public void onPlay() {
    }

    /**
     * Playback did not start within its time limit.
     */
    public void onStartTimeout() {
    }

    public void onStuck(long ms) {
    }
}
