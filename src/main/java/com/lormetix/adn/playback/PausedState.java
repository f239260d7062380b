/*
 * State entered once the view becomes visible; tryPlay(false) and tryPause both pause the video
 * and report true so the machine moves on.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.controller.AdController;

public class PausedState extends PlaybackState {
    public PausedState(AdController player) {
        super(player);
    }

    @Override
    public boolean tryPlay(boolean isPlayable) {
        if (!isPlayable) {
            player.videoPlayer.pause();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean tryPause() {
        player.videoPlayer.pause();
        return true;
    }
}
