/*
 * Supplies a new PositionalStream on request; creation may throw FileNotFoundException.
 */
package com.lormetix.adn.file;

import com.lormetix.adn.stream.PositionalStream;

import java.io.FileNotFoundException;

public interface DataSourceFactory {
    PositionalStream createDataSource() throws FileNotFoundException;
}
