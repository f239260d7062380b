package com.lormetix.adn.listener;

/**
 * A player's events as an ad's parts hear them: prepared, started, completed and failed, each
 * empty by default; the other player events are ignored unless overridden.
 */
public abstract class AdListenerAdapter implements PlayerCallback {
    /**
     * Overrides of the short forms hear the player events without their sizes.
     */
    public void onPrepared() {
    }

    public void onCompleted() {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onError(int code, Exception cause) {
    }

    @Override
    public void onPreparing() {
    }

    @Override
    public void onPrepared(int width, int height) {
        // The size is dropped here; override this two-argument form to get it.
        onPrepared();
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingEnd() {
    }

    @Override
    public void onCompletion() {
        // Maps the player's completion to the short form.
        onCompleted();
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onViewDestroy() {
    }
}
