package com.lormetix.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.cache.FileStreamSource;
import com.lormetix.adn.cache.NetworkStreamSource;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.controller.AdController;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.download.ResourceDownloader;
import com.lormetix.adn.exo.CacheManager;
import com.lormetix.adn.exo.ExoPlayerView;
import com.lormetix.adn.exo.ExoStatus;
import com.lormetix.adn.exo.SafePlayers;
import com.lormetix.adn.imaging.BitmapLoader;
import com.lormetix.adn.imaging.FileUtils;
import com.lormetix.adn.imaging.GifMovieShadow;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.playback.VideoAdPlayer;
import com.lormetix.adn.request.AdInternalError;
import com.lormetix.adn.request.AdRequestListener;
import com.lormetix.adn.request.AdRequester;
import com.lormetix.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// The host app's part for video and images: it loads a rewarded ad, whose video the SDK precaches, plays it in a video
// view that plays while shown and pauses while hidden, then downloads, caches and decodes images the stand-in serves.
// The device's part, which Robolectric lacks, is done here too: the window manager shows the app's window, an H.264
// decoder is registered (it passes samples through) and the video view's TextureView gets its surface.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifMovieShadow.class)
public class VideoAndImagesExample {

    @Test
    public void videoAndImages() throws Exception {
        AdServer server = AdServer.start();
        AppContextHolder.init(RuntimeEnvironment.getApplication(), new AppContextHolder.Settings("demo-app", server.url("/config"), false));
        // The start loads the remote config; the video player is on once it says so (eexop).
        for (int i = 0; i < 500 && ConfigManager.getInstance().getIntOr("eexop", null, 0) != 1; i++) {
            Thread.sleep(10);
        }
        System.out.println("exo available: " + ExoStatus.isAvailable() + " (media3 " + ExoStatus.getVersion() + ")");

        // The host loads a rewarded ad; the SDK precaches its video, as the ad server asks.
        List<AdItem> loaded = new ArrayList<>();
        CountDownLatch adLoaded = new CountDownLatch(1);
        AdRequester.of("lx_rewarded").requestAds(new AdConfig(), LormeTixAdFormat.REWARDED, new AdRequestListener() {
            @Override
            public void onError(AdInternalError error) {
                System.out.println("lx_rewarded: onError " + error.toLormeTixAdError());
                adLoaded.countDown();
            }

            @Override
            public void onAds(List<Pair<LormeTixAd, LoadedAdInstance>> ads) {
                loaded.add((AdItem) ads.get(0).second);
                adLoaded.countDown();
            }
        });
        adLoaded.await(10, TimeUnit.SECONDS);
        AdItem ad = loaded.get(0);
        String url = ad.getVideoUrl();
        System.out.println("loaded " + ad.getAdId() + " (precache " + ad.isPrecached() + "), video " + url + ": "
                + ad.getVideoInfo().getLong("size") + " bytes, " + ad.getVideoInfo().getInt("bitrate") + " bit/s");
        for (int i = 0; i < 500 && !SafePlayers.canPlay(url); i++) {
            Thread.sleep(10);
        }
        System.out.println("preload: fully cached " + CacheManager.isFullyCached(url) + ", " + CacheManager.getCachedBytes(url)
                + " bytes in the cache, can play " + SafePlayers.canPlay(url));
        int mediaRequests = server.received("/media/ad.mp4").size();

        registerH264Decoder();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        List<String> states = new ArrayList<>();
        AdController controller = new AdController() {
        };
        VideoAdPlayer view = new VideoAdPlayer(activity, controller, url) {
            @Override public void onPreparing() { states.add("preparing"); super.onPreparing(); }
            @Override public void onPrepared(int w, int h) { states.add("prepared " + w + "x" + h); super.onPrepared(w, h); }
            @Override public void onStarted() { states.add("started"); super.onStarted(); }
            @Override public void onBufferingStart() { states.add("buffering"); super.onBufferingStart(); }
            @Override public void onBufferingEnd() { states.add("buffered"); super.onBufferingEnd(); }
            @Override public void onCompletion() { states.add("completed"); super.onCompletion(); }
            @Override public void onError(int code, Exception e) { states.add("error " + code + " " + e); super.onError(code, e); }
            @Override public void onVideoSizeChanged(int w, int h) { states.add("size " + w + "x" + h); }
        };
        ExoPlayerView surfaceView = (ExoPlayerView) view.player;
        SurfaceTexture surface = new SurfaceTexture(1);
        surfaceView.setSurfaceTexture(surface);
        surfaceView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 64, 64);

        activity.setContentView(view);
        idleUntil(() -> view.getCurrentPosition() >= 300);
        System.out.println("shown, at " + view.getCurrentPosition() + " ms: playing " + view.isPlaying() + ", state machine " + state(view));
        view.setVisibility(View.GONE);
        System.out.println("hidden at " + view.getCurrentPosition() + " ms: playing " + view.isPlaying() + ", state machine " + state(view));
        idleUntil(() -> false, 20);
        System.out.println("200 ms later still at " + view.getCurrentPosition() + " ms");
        view.setVisibility(View.VISIBLE);
        System.out.println("shown again at " + view.getCurrentPosition() + " ms: playing " + view.isPlaying() + ", state machine " + state(view));
        idleUntil(() -> states.contains("completed"));
        System.out.println("player states reached: " + states);
        System.out.println("ended at " + view.getCurrentPosition() + " ms, state machine " + state(view));
        System.out.println("media requests for the video while playing: " + (server.received("/media/ad.mp4").size() - mediaRequests));
        view.release();

        // Images: downloaded once into the SDK's cache, opened from it as streams, decoded.
        File dir = FileUtils.getCacheDir();
        FileStreamSource files = new FileStreamSource(dir);
        NetworkStreamSource network = new NetworkStreamSource(files, new ConcurrentHashMap());
        String png = ad.getImageUrl();
        String gif = server.url("/media/ad.gif");
        System.out.println("downloaded " + png + ": " + network.open(png).readAllBytes().length + " bytes; "
                + gif + ": " + network.open(gif).readAllBytes().length + " bytes");
        ResourceDownloader downloader = new ResourceDownloader(dir);
        downloader.download(gif, "ad.gif");
        for (int i = 0; i < 500 && !downloader.pending.isEmpty(); i++) {
            Thread.sleep(10);
        }
        System.out.println("ResourceDownloader wrote " + new File(dir, "ad.gif").getName() + ": " + new File(dir, "ad.gif").length() + " bytes");
        server.stop();
        System.out.println("server stopped; from the cache: " + png + " " + files.open(png).readAllBytes().length + " bytes");
        Bitmap still = BitmapLoader.decodeFile(files.findFile(png), null);
        System.out.println("still image " + still.getWidth() + "x" + still.getHeight() + ", valid resource "
                + (BitmapLoader.openResource(files.findFile(png), png) != null));
        File gifFile = files.findFile(gif);
        Movie movie = BitmapLoader.decodeMovie(gifFile);
        Bitmap firstFrame = BitmapLoader.decodeFile(gifFile, null);
        System.out.println("GIF " + BitmapLoader.isGif(gifFile) + ": movie " + movie.width() + "x" + movie.height() + ", "
                + movie.duration() + " ms; first frame " + firstFrame.getWidth() + "x" + firstFrame.getHeight());
    }

    static String state(VideoAdPlayer view) {
        return view.stateMachine.state.getClass().getSimpleName();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(done, 1000);
    }

    // Lets the main looper and the player's thread run, 10 ms of the clock at a time.
    static void idleUntil(BooleanSupplier done, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    static void registerH264Decoder() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("example.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        ShadowMediaCodec.addDecoder("example.avc.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }
}
