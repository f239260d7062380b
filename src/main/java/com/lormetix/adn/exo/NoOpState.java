/*
 * Reports nothing; the view uses it for the idle state and as its starting state.
 */
package com.lormetix.adn.exo;

import com.lormetix.adn.listener.PlayerCallback;

public class NoOpState implements PlaybackState {
    @Override
    public void render(PlayerCallback callback, PlaybackState old, int videoW, int videoH) {
    }
}
