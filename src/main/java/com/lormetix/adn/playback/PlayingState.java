/*
 * State entered after the view lost visibility; when it becomes visible again tryPlay restarts the
 * video, and tryResume always plays.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.controller.AdController;

public class PlayingState extends PlaybackState {
    public PlayingState(AdController player) {
        super(player);
    }

    @Override
    public boolean tryPlay(boolean isPlayable) {
        if (isPlayable) {
            player.videoPlayer.play();
            return true;
        }
        return false;
    }

    @Override
    public boolean tryResume() {
        player.videoPlayer.play();
        return true;
    }
}
