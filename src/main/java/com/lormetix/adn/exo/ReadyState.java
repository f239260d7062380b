/*
 * Reports onPrepared with the video size once until resetRendered clears it, onBufferingEnd when
 * arriving from the buffering state, and onStarted when the view marked a deferred start.
 */
package com.lormetix.adn.exo;

import com.lormetix.adn.listener.PlayerCallback;

public class ReadyState implements PlaybackState {
    public boolean rendered;
    public boolean allowRender;
    public boolean pendingReset;

    public ReadyState() {
        rendered = false;
        allowRender = true;
        pendingReset = false;
    }

    @Override
    public void render(PlayerCallback callback, PlaybackState old, int videoW, int videoH) {
        if (!rendered && allowRender) {
            callback.onPrepared(videoW, videoH);
            rendered = true;
        }
        if (old instanceof ResetState) {
            callback.onBufferingEnd();
        }
        // The view rewrites pendingReset before each ready render, so onStarted fires only on the
        // transition that carried a deferred start.
        if (pendingReset) {
            callback.onStarted();
        }
    }

    public void resetRendered() {
        rendered = false;
    }
}
