/*
 * PositionalStream that forwards every call to a replaceable source, so a subclass can swap the
 * source in reset while callers keep holding this one object.
 */
package com.lormetix.adn.stream;

import java.io.IOException;
import java.io.InputStream;

public abstract class DelegatingStream implements PositionalStream {
    public PositionalStream source;

    public DelegatingStream(PositionalStream in) {
        source = in;
    }

    @Override
    public InputStream openStream() throws IOException {
        // reset runs first so the returned stream starts afresh; with FileByteStream that means a
        // newly opened file rather than the one already consumed.
        reset();
        return source.openStream();
    }

    @Override
    public int available() {
        return source.available();
    }

    @Override
    public int position() {
        return source.position();
    }

    @Override
    public byte readByte() throws IOException {
        return source.readByte();
    }

    @Override
    public void close() {
        source.close();
    }

    @Override
    public int read(byte[] data, int beg, int len) throws IOException {
        return source.read(data, beg, len);
    }

    @Override
    public void reset() throws IOException {
        source.reset();
    }

    @Override
    public long skip(long numBytes) throws IOException {
        return source.skip(numBytes);
    }
}
