package com.lormetix.adn.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Movie;

import com.lormetix.adn.cache.FileStreamSource;
import com.lormetix.adn.cache.NetworkStreamSource;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.download.ResourceDownloader;
import com.lormetix.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifMovieShadow.class)
public class ImageDownloadTest {
    /**
     * Reads the same media the stub server serves, from the test classpath, to use as the expected
     * bytes.
     */
    static byte[] served(String name) throws Exception {
        return AdServer.class.getResourceAsStream("media/" + name).readAllBytes();
    }

    @Test
    public void servedImagesAreDownloadedCachedOpenedAsStreamsAndDecoded() throws Exception {
        AdServer server = AdServer.start();
        AppContextHolder.init(RuntimeEnvironment.getApplication(), new AppContextHolder.Settings("app", server.url("/config"), false));
        File dir = FileUtils.getCacheDir();
        FileStreamSource files = new FileStreamSource(dir);
        NetworkStreamSource network = new NetworkStreamSource(files, new ConcurrentHashMap());
        String png = server.url("/media/ad.png");
        String gif = server.url("/media/ad.gif");
        // These first reads go over the network, through the file cache.
        assertArrayEquals(served("ad.png"), network.open(png).readAllBytes());
        assertArrayEquals(served("ad.gif"), network.open(gif).readAllBytes());

        ResourceDownloader downloader = new ResourceDownloader(dir);
        downloader.download(gif, "ad.gif");
        // The download runs off the test thread. This polls up to 500 × 10 ms = 5 s for it to
        // finish.
        for (int i = 0; i < 500 && !downloader.pending.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(served("ad.gif"), Files.readAllBytes(new File(dir, "ad.gif").toPath()));
        server.stop();

        // The server is gone: what follows comes from the cache.
        assertArrayEquals(served("ad.png"), files.open(png).readAllBytes());
        Bitmap still = BitmapLoader.decodeFile(files.findFile(png), null);
        // The PNG is read back from disk and decoded at its full 32 × 32 size.
        assertEquals(32, still.getWidth());
        assertEquals(32, still.getHeight());
        assertNotNull(BitmapLoader.openResource(files.findFile(png), png));

        File gifFile = files.findFile(gif);
        assertTrue(BitmapLoader.isGif(gifFile));
        Movie movie = BitmapLoader.decodeMovie(gifFile);
        assertEquals(16, movie.width());
        assertEquals(16, movie.height());
        // The 2000 ms is the sum of the frame delays that the shadow reads from the file.
        assertEquals(2000, movie.duration());
    }
}
