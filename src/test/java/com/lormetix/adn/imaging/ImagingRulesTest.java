package com.lormetix.adn.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.bitset.BitArray;
import com.lormetix.adn.file.FileDataSourceFactory;
import com.lormetix.adn.source.AdSourceType;
import com.lormetix.adn.stream.PositionalStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifMovieShadow.class)
public class ImagingRulesTest {
    /**
     * Each call gets its own temporary directory, so equal names never collide.
     */
    static File write(String name, byte[] data) throws Exception {
        File file = new File(Files.createTempDirectory("img").toFile(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void cachedAdsExpireTtlAfterTheirLoad() throws Exception {
        AdItem item = new AdItem("app", "lx_banner", null, "r1", AdSourceType.UNIFIED_BANNER, new JSONObject(), null);
        // Age counts from when the item was made, on Robolectric's clock. After 61 s a 60 s ttl
        // has lapsed, but a 120 s ttl has not.
        assertFalse(CacheExpiryPolicy.isExpired(item, 60_000));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertTrue(CacheExpiryPolicy.isExpired(item, 60_000));
        assertFalse(CacheExpiryPolicy.isExpired(item, 120_000));
        // A ttl of 0 and a null item both count as expired.
        assertTrue(CacheExpiryPolicy.isExpired(item, 0));
        assertTrue(CacheExpiryPolicy.isExpired(null, 60_000));
    }

    @Test
    public void brokenFilesDecodeToNothing() throws Exception {
        byte[] empty = ImageDownloadTest.served("ad.gif");
        // Zeroes bytes 6 to 9, the logical screen's width and height. The shadow still parses the
        // file, so the null comes from the zero size.
        Arrays.fill(empty, 6, 10, (byte) 0);
        assertNull(BitmapLoader.decodeMovie(write("empty.gif", empty)));

        File text = write("text.png", "not an image".getBytes());
        // A file holding no image gives null from every loader, and so does a file that does not
        // exist.
        assertFalse(BitmapLoader.isGif(text));
        assertNull(BitmapLoader.decodeMovie(text));
        assertNull(BitmapLoader.openResource(text, "k"));
        assertNull(BitmapLoader.openResource(new File(text.getParentFile(), "missing.png"), "k"));
    }

    @Test
    public void aPartialReadKeepsItsPositionUntilReset() throws Exception {
        byte[] gif = ImageDownloadTest.served("ad.gif");
        PositionalStream stream = new FileDataSourceFactory(write("ad.gif", gif), "ad").createDataSource();
        byte[] head = new byte[6];
        assertEquals(6, stream.read(head, 0, 6));
        assertEquals("GIF89a", new String(head));
        // Byte 6 is the low byte of the logical screen width, 16.
        assertEquals(16, stream.readByte());
        assertEquals(7, stream.position());
        // skip stops at the end and returns only the gif.length - 7 bytes that were left.
        assertEquals(gif.length - 7, stream.skip(100_000));
        assertEquals(-1, stream.read(head, 0, 6));
        assertEquals(gif.length, stream.position());
        // openStream starts again from byte 0 and resets the position.
        InputStream again = stream.openStream();
        assertEquals(0, stream.position());
        assertEquals('G', again.read());
        stream.close();
    }

    @Test
    public void aByteReadAtTheEndThrowsAndKeepsThePosition() throws Exception {
        byte[] gif = ImageDownloadTest.served("ad.gif");
        PositionalStream stream = new FileDataSourceFactory(write("ad.gif", gif), "ad").createDataSource();
        assertEquals(gif.length, stream.skip(gif.length));
        // At the end, readByte throws EOFException instead of returning -1, and the position stays
        // where it was.
        assertThrows(EOFException.class, stream::readByte);
        assertEquals(gif.length, stream.position());
        stream.close();
    }

    @Test
    public void bitArrayKeepsBitsInsideItsSize() {
        // Valid indices are 0 to 19. Setting a bit outside that range (20 or -1) is ignored, and
        // three backing elements hold the 20 bits.
        BitArray bits = new BitArray(20);
        bits.set(3, true);
        bits.set(19, true);
        bits.set(20, true);
        bits.set(-1, true);
        bits.set(3, false);
        bits.set(8, true);
        assertEquals(3, bits.bits.length);
        assertEquals(2, bits.cardinality());
        // Only bits 8 and 19 remain: 3 was cleared, and 20 and -1 were never stored.
        assertTrue(bits.get(8) && bits.get(19));
        assertFalse(bits.get(20) || bits.get(3));
        // toString lists all 20 bits, index 0 first.
        assertEquals("[0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,1]", bits.toString());
    }
}
