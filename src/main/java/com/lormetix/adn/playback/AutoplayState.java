/*
 * Initial playback state for video ads: it starts play once the view becomes playable unless the
 * ad config turns autoplay off, and tryResume always plays.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.controller.AdController;
import com.lormetix.adn.fullscreen.VideoPlayer;

public class AutoplayState extends PlaybackState {
    public AutoplayState(AdController player) {
        super(player);
    }

    @Override
    public boolean tryPlay(boolean isPlayable) {
        VideoPlayer videoPlayer = player.videoPlayer;
        // A null config counts as autoplay allowed; returning false keeps the machine in this
        // state.
        if (videoPlayer.adConfig != null && !videoPlayer.adConfig.autoplay) {
            return false;
        }
        if (isPlayable) {
            videoPlayer.play();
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
