/*
 * Byte-source contract that also reports how many bytes were consumed, through position, and can
 * hand itself out as an InputStream.
 */
package com.lormetix.adn.stream;

import java.io.IOException;
import java.io.InputStream;

public interface PositionalStream {
    int available();

    byte readByte() throws IOException;

    void close();

    int read(byte[] data, int offset, int length) throws IOException;

    int position();

    void reset() throws IOException;

    long skip(long numBytes) throws IOException;

    InputStream openStream() throws IOException;
}
