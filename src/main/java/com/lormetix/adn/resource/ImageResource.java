package com.lormetix.adn.resource;

import java.io.File;

/**
 * A cached image file and the key (its URL) it was cached under.
 */
public class ImageResource {
    public final File file;
    public final String cacheKey;

    public ImageResource(File file, String cacheKey) {
        this.file = file;
        this.cacheKey = cacheKey;
    }

    /**
     * The same as calling the constructor. Neither argument is checked.
     */
    public static ImageResource create(File file, String cacheKey) {
        return new ImageResource(file, cacheKey);
    }
}
