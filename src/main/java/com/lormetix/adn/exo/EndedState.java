/*
 * Reports completion when playback reaches its end, unless the view marked that end as following
 * its own reset.
 */
package com.lormetix.adn.exo;

import com.lormetix.adn.listener.PlayerCallback;

public class EndedState implements PlaybackState {
    public boolean ended = false;

    @Override
    public void render(PlayerCallback callback, PlaybackState old, int videoW, int videoH) {
        if (!ended) {
            callback.onCompletion();
        }
    }
}
