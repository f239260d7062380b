/*
 * Builds a new FileByteStream over one fixed file and the current name each time a data source is
 * requested, so each caller gets its own stream.
 */
package com.lormetix.adn.file;

import com.lormetix.adn.stream.FileByteStream;
import com.lormetix.adn.stream.PositionalStream;

import java.io.File;
import java.io.FileNotFoundException;

public class FileDataSourceFactory implements DataSourceFactory {
    public final File file;
    public String name;

    public FileDataSourceFactory(File file, String name) {
        this.file = file;
        this.name = name;
    }

    @Override
    public synchronized PositionalStream createDataSource() throws FileNotFoundException {
        return new FileByteStream(file, name);
    }
}
