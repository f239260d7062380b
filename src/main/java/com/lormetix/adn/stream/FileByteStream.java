/*
 * File-backed positional stream whose reset closes the current counting stream and opens the file
 * again, so both the read offset and the position count restart at zero.
 */
package com.lormetix.adn.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileByteStream extends DelegatingStream {
    public final File file;
    public String path;

    public FileByteStream(final File file, final String canonicalPath) throws FileNotFoundException {
        super(new CountingStream(new FileInputStream(file)));
        this.file = file;
        this.path = canonicalPath;
    }

    @Override
    public void reset() throws FileNotFoundException {
        source.close();
        source = new CountingStream(new FileInputStream(file));
    }
}
