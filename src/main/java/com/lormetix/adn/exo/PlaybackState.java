/*
 * Turns a player state transition into callbacks, given the previous state and the video size.
 */
package com.lormetix.adn.exo;

import com.lormetix.adn.listener.PlayerCallback;

public interface PlaybackState {
    void render(PlayerCallback callback, PlaybackState old, int videoW, int videoH);
}
