package com.lormetix.example;

import android.graphics.Bitmap;
import android.graphics.Movie;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.cache.FileStreamSource;
import com.lormetix.adn.cache.NetworkStreamSource;
import com.lormetix.adn.download.ResourceDownloader;
import com.lormetix.adn.exo.CacheManager;
import com.lormetix.adn.exo.SafePlayers;
import com.lormetix.adn.imaging.BitmapLoader;
import com.lormetix.adn.imaging.FileUtils;
import com.lormetix.adn.imaging.GifMovieShadow;
import com.lormetix.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

// The host app's part for video and images: it loads a rewarded ad, whose video the SDK precaches into its video
// cache, then downloads, caches and decodes images the stand-in serves. (The video plays through the SDK's own path
// in ClicksAndFullscreenExample.)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifMovieShadow.class)
public class VideoAndImagesExample {

    @Test
    public void videoAndImages() throws Exception {
        LormetixHost host = new LormetixHost();
        AdServer server = host.server;
        host.startSdk();

        // The host loads a rewarded ad; the SDK precaches its video, as the ad server asks.
        AdItem ad = LormetixHost.load("lx_rewarded", LormeTixAdFormat.REWARDED);
        String url = ad.getVideoUrl();
        System.out.println("loaded " + ad.getAdId() + " (precache " + ad.isPrecached() + "), video " + url + ": "
                + ad.getVideoInfo().getLong("size") + " bytes, " + ad.getVideoInfo().getInt("bitrate") + " bit/s");
        // Precaching runs behind the load, so the cache figures below are read only once canPlay
        // holds for this url.
        SdkTestSupport.waitFor(() -> SafePlayers.canPlay(url));
        System.out.println("preload: fully cached " + CacheManager.isFullyCached(url) + ", " + CacheManager.getCachedBytes(url)
                + " bytes in the cache, can play " + SafePlayers.canPlay(url));

        // Images: downloaded once into the SDK's cache, opened from it as streams, decoded.
        File dir = FileUtils.getCacheDir();
        FileStreamSource files = new FileStreamSource(dir);
        // Built over the file source, so what it downloads lands where files.open reads it back
        // after the server is stopped.
        NetworkStreamSource network = new NetworkStreamSource(files, new ConcurrentHashMap());
        String png = ad.getImageUrl();
        String gif = server.url("/media/ad.gif");
        System.out.println("downloaded " + png + ": " + network.open(png).readAllBytes().length + " bytes; "
                + gif + ": " + network.open(gif).readAllBytes().length + " bytes");
        ResourceDownloader downloader = new ResourceDownloader(dir);
        downloader.download(gif, "ad.gif");
        // The download completes off this thread; the size below is read only after pending
        // empties, so it is that of a finished write.
        SdkTestSupport.waitFor(() -> downloader.pending.isEmpty());
        System.out.println("ResourceDownloader wrote " + new File(dir, "ad.gif").getName() + ": " + new File(dir, "ad.gif").length() + " bytes");
        // Stopping the server before the reads below shows the image now comes from the cache, not
        // the network.
        server.stop();
        System.out.println("server stopped; from the cache: " + png + " " + files.open(png).readAllBytes().length + " bytes");
        Bitmap still = BitmapLoader.decodeFile(files.findFile(png), null);
        System.out.println("still image " + still.getWidth() + "x" + still.getHeight() + ", valid resource "
                + (BitmapLoader.openResource(files.findFile(png), png) != null));
        File gifFile = files.findFile(gif);
        // Under Robolectric, Movie decoding goes through the GifMovieShadow registered in @Config.
        Movie movie = BitmapLoader.decodeMovie(gifFile);
        // decodeFile on the GIF yields a still bitmap of its first frame, next to the Movie.
        Bitmap firstFrame = BitmapLoader.decodeFile(gifFile, null);
        System.out.println("GIF " + BitmapLoader.isGif(gifFile) + ": movie " + movie.width() + "x" + movie.height() + ", "
                + movie.duration() + " ms; first frame " + firstFrame.getWidth() + "x" + firstFrame.getHeight());
    }
}
