package com.lormetix.adn.controller;

import com.lormetix.adn.fullscreen.VideoPlayer;

/**
 * What video playback states need of an ad's controller: its video player, set once the ad has
 * one.
 */
public abstract class AdController {
    public VideoPlayer videoPlayer;

    public boolean hasVideoContent() {
        // False until the ad has set its player.
        return videoPlayer != null;
    }
}
