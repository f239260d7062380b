package com.lormetix.adn.fullscreen;

public abstract class DisplayFlags {
    /**
     * When set, an ad whose format names no orientation (0) is not shown in either orientation.
     */
    public static boolean strictFormat = false;
}
