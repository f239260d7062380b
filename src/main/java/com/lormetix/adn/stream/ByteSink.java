/*
 * Write target over one little-endian heap ByteBuffer of at least 10240 bytes; writes go straight
 * into the buffer, and toArray returns the whole backing array, not only the written bytes.
 */
package com.lormetix.adn.stream;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ByteSink implements Releasable {
    public ByteBuffer buffer;

    public ByteSink() {
        ensureCapacity(10240);
    }

    public void writeByte(byte b) {
        buffer.put(b);
    }

    /**
     * Moves relative to the current position: seek(4) at position 10 lands at 14.
     */
    public void seek(int pos) {
        ((Buffer) buffer).position(pos + position());
    }

    public void writeBytes(byte[] bytes) {
        buffer.put(bytes);
    }

    public byte[] toArray() {
        return buffer.array();
    }

    public int position() {
        return buffer.position();
    }

    public void ensureCapacity(int capacity) {
        if (buffer == null || capacity > buffer.capacity()) {
            buffer = ByteBuffer.allocate(capacity);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        ((Buffer) buffer).clear();
    }

    @Override
    public void close() {
    }
}
