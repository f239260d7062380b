package com.lormetix.adn.node;

/**
 * The bounds a node's size rules resolve against, with the host's state and status at that time.
 */
public class Size {
    public final int width;
    public final int height;
    public final int state;
    public final int status;

    public Size(int width, int height, int state, int status) {
        this.width = width;
        this.height = height;
        this.state = state;
        this.status = status;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
