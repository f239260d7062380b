/*
 * Stores a fixed number of booleans packed eight per byte, lowest bit first. Reads and writes at
 * indexes outside 0..size-1 are silently ignored.
 */
package com.lormetix.adn.bitset;

public class BitArray {

    public final byte[] bits;
    public final int size;

    public BitArray(int size) {
        this.size = size;
        // Rounds up to whole bytes and always allocates at least one, so size 20 gives 20/8+1 = 3
        // bytes, and size 0 or a negative size still gets one byte.
        this.bits = new byte[size > 8 ?
                ((size % 8 == 0) ? (size / 8) : (size / 8 + 1)) : 1];
    }

    public void set(int i, boolean v) {
        // Out-of-range indexes are dropped without error, so this method never touches the padding
        // bits past size.
        if (i >= 0 && i < size) {
            if (v) {
                bits[byteIndex(i)] |= (1 << bitIndex(i));
            } else {
                bits[byteIndex(i)] &= ~(1 << bitIndex(i));
            }
        }
    }

    public final int byteIndex(int i) {
        return i / 8;
    }

    public final int bitIndex(int i) {
        return i % 8;
    }

    public boolean get(int i) {
        if (i < 0 || i >= size) {
            return false;
        }

        // Index 11 reads byte 1 with mask 1<<3 = 8.
        return (bits[byteIndex(i)] & (1 << bitIndex(i))) != 0;
    }

    public int getSize() {
        return size;
    }

    public int cardinality() {
        int retVal = 0;

        // Counts every bit in the backing bytes, padding included. Padding stays zero unless the
        // public array is written directly.
        for (byte a : bits) {
            for (int i = 0; i < 8; i++) {
                byte mask = (byte) (0x1 << i);
                if ((a & mask) != 0) {
                    retVal++;
                }
            }
        }

        return retVal;
    }

    @Override
    public String toString() {
        StringBuilder retVal = new StringBuilder();
        retVal.append('[');
        for (int i = 0; i < size; i++) {
            retVal.append(get(i) ? "1" : "0");
            if (i < size - 1) {
                retVal.append(',');
            }
        }
        retVal.append(']');
        return retVal.toString();
    }

}
