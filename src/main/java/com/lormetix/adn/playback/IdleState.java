/*
 * State for ads without video: every try method keeps the base behaviour of returning false.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.controller.AdController;

public class IdleState extends PlaybackState {
    public IdleState(AdController player) {
        super(player);
    }
}
