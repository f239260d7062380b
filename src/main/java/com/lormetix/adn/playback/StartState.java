/*
 * State after an explicit pause; tryResume plays the video again and reports the transition.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.controller.AdController;

public class StartState extends PlaybackState {
    public StartState(AdController player) {
        super(player);
    }

    @Override
    public boolean tryResume() {
        player.videoPlayer.play();
        return true;
    }
}
