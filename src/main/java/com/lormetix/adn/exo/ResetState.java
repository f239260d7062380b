/*
 * Reports the start of buffering each time the player enters the buffering state.
 */
package com.lormetix.adn.exo;

import com.lormetix.adn.listener.PlayerCallback;

public class ResetState implements PlaybackState {
    @Override
    public void render(PlayerCallback callback, PlaybackState old, int videoW, int videoH) {
        callback.onBufferingStart();
    }
}
