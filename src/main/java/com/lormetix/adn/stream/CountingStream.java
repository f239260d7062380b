package com.lormetix.adn.stream;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingStream extends FilterInputStream implements PositionalStream {
    public int count;

    public CountingStream(InputStream source) {
        super(source);
        try {
            // This only rewinds a stream that supports marks; otherwise the IOException is
            // ignored.
            source.reset();
        } catch (IOException e) {
        }
    }

    @Override
    public int position() {
        return count;
    }

    @Override
    public byte readByte() throws IOException {
        // At end of stream read() returns -1, which is no byte: EOFException, and count stays.
        int byte1 = read();
        if (byte1 < 0) {
            throw new EOFException();
        }
        count++;
        return (byte) byte1;
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        int bytesRead = super.read(data, offset, length);
        // A -1 at end of stream must not lower count.
        count += Math.max(0, bytesRead);
        return bytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // count is cleared only if super.reset() succeeded.
        count = 0;
    }

    @Override
    public long skip(long numBytes) throws IOException {
        long remaining = numBytes;
        // skip may return 0 before the end, so one read() tells end of stream from a stall.
        // Skipping 100 with 40 bytes left returns 40: a file's skip would pass its end, so no more
        // than what is available is skipped at once.
        while (remaining > 0) {
            long skipped = super.skip(Math.min(remaining, super.available()));
            if (skipped > 0) {
                remaining -= skipped;
            } else {
                if (super.read() == -1) {
                    break;
                }
                remaining--;
            }
        }
        long skipped = numBytes - remaining;
        count += skipped;
        return skipped;
    }

    @Override
    public InputStream openStream() {
        // Returns itself, so closing the returned stream closes this one.
        return this;
    }

    // PositionalStream declares available() and close() without IOException
    @Override
    public int available() {
        // An IOException is rethrown unchecked.
        try {
            return super.available();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
