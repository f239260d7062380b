package com.lormetix.adn.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Files already downloaded into dir, looked up by file name.
 */
public class FileCache {
    public final File dir;

    public FileCache(File dir) {
        this.dir = dir;
    }

    public boolean contains(String fileName) {
        // False for a null dir or name; a directory of that name does not count.
        return dir != null && fileName != null && new File(dir, fileName).isFile();
    }

    /**
     * The cached file for url, stored under fileName, or null when it is not there.
     */
    public InputStream open(String url, String fileName) {
        try {
            // A file gone between the check and the open lands in the catch and gives null.
            return contains(fileName) ? new FileInputStream(new File(dir, fileName)) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
