/*
 * Base of the playback states: each try method returns true only when the state acted, and the
 * default false means no transition.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.controller.AdController;

public abstract class PlaybackState {
    public final AdController player;

    public PlaybackState(AdController player) {
        this.player = player;
    }

    public boolean tryPlay(boolean isPlayable) {
        return false;
    }

    public boolean tryPause() {
        return false;
    }

    public boolean tryResume() {
        return false;
    }
}
