package com.lormetix.adn.format;

/**
 * How a creative must be shown. Orientation 1 is portrait, 2 landscape, 0 either.
 */
public class AdFormat {
    public final int orientation;

    public AdFormat(int orientation) {
        // Stored as given; values other than 0, 1 and 2 are not rejected.
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
