/*
 * State held after completion, stop or error: only tryResume acts, playing the video again.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.controller.AdController;

public class ResumeState extends PlaybackState {
    public ResumeState(AdController player) {
        super(player);
    }

    @Override
    public boolean tryResume() {
        player.videoPlayer.play();
        return true;
    }
}
