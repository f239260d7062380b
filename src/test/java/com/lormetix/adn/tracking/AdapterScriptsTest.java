package com.lormetix.adn.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.imaging.FileUtils;
import com.lormetix.stub.AdServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AdapterScriptsTest {
    @Test
    public void adapterScriptsAreFetchedStoredAndReadBack() throws Exception {
        AdServer server = AdServer.start();
        try {
            AppContextHolder.init(RuntimeEnvironment.getApplication(), new AppContextHolder.Settings("app", server.url("/config"), false));
            ConfigManager.getInstance().load(server.config(), true);
            // Deleting the cached copy forces updateAdapters to download it again.
            new File(FileUtils.getCacheDir(), "lormetix-adapter_3.js").delete();
            // Files are named name_version.js. readText and getScriptName take the name alone,
            // without "_3".
            WebScriptRepository repository = new WebScriptRepository();
            repository.updateAdapters();
            server.await("/scripts/lormetix-adapter_3.js", 1, 5000);
            long end = System.currentTimeMillis() + 5000;
            while (!repository.cacheStore.contains("lormetix-adapter_3.js") && System.currentTimeMillis() < end) Thread.sleep(20);
            assertTrue(repository.readText("lormetix-adapter").contains("version: '3'"));
            // The exitapi.js URL maps to the adapter's base name.
            assertEquals("lormetix-adapter", repository.getScriptName(server.url("/js/exitapi.js")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void disabledRepositoryHasNoAdaptersNorBridge() throws Exception {
        // odcpai 0 disables the repository even though odcpaa lists two adapter URLs. A disabled
        // repository parses no versions and offers no bridge or script.
        ConfigManager.getInstance().load(new JSONObject().put("app_config",
                "{\"odcpai\":0,\"odcpaa\":\"http://127.0.0.1:1/a_1.js,http://127.0.0.1:1/b_2.js\"}"), false);
        WebScriptRepository repository = new WebScriptRepository();
        assertTrue(repository.isDisabled());
        assertTrue(repository.adapterVersions.isEmpty());
        assertNull(repository.getScriptName("http://127.0.0.1:1/exitapi.js"));
        assertNull(repository.getBridgeScript());
        assertNull(repository.createBridge(new WebViewClient(), null));
    }

    @Test
    public void openUrlBridgeAndScriptTimestamps() throws Exception {
        // The latch waits for the client's shouldOverrideUrlLoading, which must receive the URL
        // unchanged.
        CountDownLatch opened = new CountDownLatch(1);
        String[] url = new String[1];
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                url[0] = target;
                opened.countDown();
                return true;
            }
        };
        OpenUrlBridge bridge = new OpenUrlBridge(client, null);
        bridge.open("https://example.test/landing");
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        assertEquals("https://example.test/landing", url[0]);

        int[] ready = new int[1];
        // markAndNotify runs the registered callback once.
        ScriptTimestampRegistry.register("ad-ld-1", () -> ready[0]++);
        ScriptTimestampRegistry.markAndNotify("ad-ld-1");
        assertEquals(1, ready[0]);
        // isFresh is true only for the first check after a mark.
        assertTrue(ScriptTimestampRegistry.isFresh("ad-ld-1"));
        assertFalse(ScriptTimestampRegistry.isFresh("ad-ld-1"));
        ScriptTimestampRegistry.markAndNotify("ad-ld-1");
        // Once TTL_MILLIS have passed, even an unchecked mark is no longer fresh.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ScriptTimestampRegistry.TTL_MILLIS + 1));
        assertFalse(ScriptTimestampRegistry.isFresh("ad-ld-1"));
    }
}
