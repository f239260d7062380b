// Stands in for the device's GIF decoder behind android.graphics.Movie, which Robolectric leaves
// without one (decodeByteArray always gives null there). It walks the GIF's blocks: a whole file
// gives a Movie with the logical screen's size and the sum of the frame delays as its duration; a
// file that breaks off or holds an unknown block gives null, as the device's decoder does.
package com.lormetix.adn.imaging;

import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Movie.class)
public class GifMovieShadow {
    @RealObject
    public Movie realMovie;
    public int width;
    public int height;
    public int duration;

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        try {
            // p starts past the 6-byte header and the 7-byte logical screen descriptor.
            int p = offset + 13;
            int end = offset + length;
            if (length < 13 || data[offset] != 'G' || data[offset + 1] != 'I' || data[offset + 2] != 'F') {
                return null;
            }
            // Bit 0x80 marks a global color table of 3 << (n + 1) bytes, where n is the low three
            // bits. For example, n = 7 gives 768.
            int flags = data[offset + 10] & 0xff;
            p += (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
            int delay = 0;
            // 0x3b is the trailer, 0x21 an extension and 0x2c an image descriptor. Any other byte
            // makes the file unreadable.
            while (data[p] != 0x3b) {
                if (data[p] == 0x21) {
                    if ((data[p + 1] & 0xff) == 0xf9) {
                        // The graphic control delay is little-endian in hundredths of a second.
                        // Bytes 0x64 0x00 give 100, that is 1000 ms.
                        delay += ((data[p + 4] & 0xff) | (data[p + 5] & 0xff) << 8) * 10;
                    }
                    // Skips the introducer and the label. The extension's data, the control block
                    // included, follows as sub-blocks.
                    p += 2;
                } else if (data[p] == 0x2c) {
                    // The descriptor's 10 bytes plus the LZW code size byte make 11. A local color
                    // table is sized the same way as the global one.
                    int local = data[p + 9] & 0xff;
                    p += 11 + ((local & 0x80) != 0 ? 3 << ((local & 7) + 1) : 0);
                } else {
                    return null;
                }
                // Sub-blocks are length-prefixed and end at a zero-length block.
                while (data[p] != 0) {
                    p += (data[p] & 0xff) + 1;
                }
                p++;
                // Reaching length before the trailer means the file is truncated.
                if (p >= end) {
                    return null;
                }
            }
            // Movie has no public constructor. The shadowed getters never read this handle; they
            // answer from the shadow's fields.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            GifMovieShadow shadow = Shadow.extract(movie);
            // The logical screen's width and height are little-endian at bytes 6 to 9.
            shadow.width = (data[offset + 6] & 0xff) | (data[offset + 7] & 0xff) << 8;
            shadow.height = (data[offset + 8] & 0xff) | (data[offset + 9] & 0xff) << 8;
            shadow.duration = delay;
            return movie;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }
}
