package com.lormetix.adn.node;

/**
 * The bounds a node's size rules resolve against. The host's state and status handed in with them
 * are not kept: nothing reads them.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height, int state, int status) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
