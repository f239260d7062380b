package com.lormetix.adn.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.prefs.PrefsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoRulesTest {
    Context context;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        AppContextHolder.init(context, new AppContextHolder.Settings("app", null, false));
        // Persisted disable state is cleared, so one test's failures don't disable Exo in the
        // next.
        ExoStatus.clearPersistedState();
    }

    @After
    public void stop() {
        // The pool is static and holds players between tests unless cleared.
        PlayerPool.clear();
    }

    static void config(JSONObject app) throws Exception {
        ConfigManager.getInstance().load(new JSONObject().put("app_config", app.toString()), false);
        // Both fields cache what the config says. Nulling them makes the next read use the config
        // just loaded.
        ExoStatus.available = null;
        ExoFlags.flagsCache = null;
    }

    @Test
    public void repeatedPlaybackFailuresDisableExoUntilTheSdkVersionChanges() throws Exception {
        // eefrt is 3, so two errors leave Exo on and the third turns it off.
        config(new JSONObject().put("eexop", 1).put("eefrt", 3));
        assertTrue(ExoStatus.isAvailable());
        ExoStatus.onPlaybackError(2001, new RuntimeException("io"));
        ExoStatus.onPlaybackError(2001, new RuntimeException("io"));
        assertTrue(ExoStatus.isAvailable());
        ExoStatus.onPlaybackError(2001, new RuntimeException("io"));
        assertFalse(ExoStatus.isAvailable());
        assertEquals(ExoStatus.State.PLAYBACK_ERROR, ExoStatus.getState());
        // With Exo off, create gives no player.
        assertNull(SafePlayers.create(context, new VideoPlaybackTest.Recorder(), true));

        // A new launch keeps it off while the versions stored with the reason still match.
        ExoStatus.available = null;
        assertFalse(ExoStatus.isAvailable());
        // Once the stored SDK version stops matching, the disable lifts and the failure count
        // resets to 0.
        PrefsStore.putString("adn_exo_disabled_sdk_ver", "0.9.0");
        ExoStatus.available = null;
        assertTrue(ExoStatus.isAvailable());
        assertEquals(0, PrefsStore.getInt("adn_exo_fail_count", 0));
    }

    @Test
    public void exoIsOffUnlessTheConfigTurnsItOn() throws Exception {
        config(new JSONObject());
        assertFalse(ExoStatus.isAvailable());
        assertEquals(ExoStatus.State.SETTING_OFF, ExoStatus.getState());
        assertFalse(SafePlayers.canPlay("http://127.0.0.1/none.mp4"));
    }

    @Test
    public void flagsAreReadFromConfigOnceAndTheyDecideThePoolsReuse() throws Exception {
        config(new JSONObject().put("eexop", 1).put("odcepos", 10));
        // odcepos 10 turns on pooling and preload cancel, but not prewarm or cache fragmentation.
        assertTrue(ExoFlags.isPlayerPoolEnabled() && ExoFlags.isPreloadCancelEnabled());
        assertFalse(ExoFlags.isPrewarmEnabled() || ExoFlags.isCacheFragmentationEnabled());
        // The flags are cached from the first read, so odcepos 0 loaded now leaves pooling on.
        ConfigManager.getInstance().load(new JSONObject().put("app_config", new JSONObject().put("odcepos", 0).toString()), false);
        assertTrue(ExoFlags.isPlayerPoolEnabled());

        ExoPlayerWrapper first = PlayerPool.acquire(context, true);
        PlayerPool.release(first, true);
        ExoPlayerWrapper second = PlayerPool.acquire(context, true);
        // A released player goes back to the pool, and the next acquire gets that same player.
        assertSame(first.getPlayer(), second.getPlayer());
        // Without pooling, a returned player is released and the next one is new.
        ExoFlags.flagsCache = 0;
        PlayerPool.release(second, true);
        ExoPlayer third = PlayerPool.acquire(context, true).getPlayer();
        assertNotSame(second.getPlayer(), third);
        // Nothing went back into the pool.
        assertTrue(PlayerPool.pool.isEmpty());
        // third was never pooled, so the test releases it itself.
        third.release();
    }
}
