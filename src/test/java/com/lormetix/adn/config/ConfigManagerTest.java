package com.lormetix.adn.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.source.AdSourceType;
import com.lormetix.stub.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void theStartLoadsTheRemoteConfig() throws Exception {
        AdServer server = AdServer.start();
        try {
            // The cache is cleared first, so the URLs checked below can only come from the remote
            // config.
            ConfigCacheWriter.write(null);
            AppContextHolder.init(RuntimeEnvironment.getApplication(), new AppContextHolder.Settings("app", server.url("/config"), false));
            // The remote config loads off the test thread, so this waits until its ad URL is
            // cached.
            SdkTestSupport.waitFor(() -> server.url("/ad").equals(ConfigCacheWriter.getUrl()));
            assertEquals(server.url("/install"), ConfigCacheWriter.getInstallUrl());
            assertEquals(2, ConfigManager.getInstance().getInt("adco", "lx_interstitial", LormeTixAdFormat.INTERSTITIAL, 1));
            assertTrue(ConfigManager.getInstance().isNegativeFeedbackSupported());
            JSONObject request = new JSONObject(server.received("/config").get(0));
            assertTrue(request.has("device_info"));
            // The config request carries device_info but no req_time_stamp.
            assertFalse(request.has("req_time_stamp"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void readersLayerPlacementFormatAndExperimentValues() throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        config.load(new JSONObject()
                .put("app_config", "{\"adco\":1,\"adco_2\":3,\"name\":\"app\",\"flag_exp\":\"exp_key\"}")
                .put("placement_config", "{\"p1\":{\"adco\":5,\"name\":\"p1\"}}")
                .put("support_negative_feedback", true)
                .put("cur_time_stamp", 5000000L), true);
        // The placement's own value wins: p1 has adco 5, and p2 has none and falls back to the
        // app's 1.
        assertEquals(5, config.getIntOr("adco", "p1", 0));
        assertEquals(1, config.getIntOr("adco", "p2", 0));
        // For p2 read as interstitial, the app's adco_2 (3) is used instead of adco. For p1 as
        // banner, the placement's 5 still wins.
        assertEquals(3, config.getInt("adco", "p2", LormeTixAdFormat.INTERSTITIAL, 0));
        assertEquals(5, config.getInt("adco", "p1", LormeTixAdFormat.BANNER, 0));
        assertEquals(9, config.getIntOr("missing", "", 9));
        // name holds a string, so getIntOr returns the default 7.
        assertEquals(7, config.getIntOr("name", "p1", 7));
        assertEquals("p1", config.getString("name", "p1", LormeTixAdFormat.BANNER, "def"));
        // Server time follows cur_time_stamp, within 10 s to allow for the test's own run time.
        assertEquals(5000000L, config.getServerTime(), 10000);
        assertEquals(1, new DefaultConfigSource().getInt("adco", 0));
        assertEquals("app", new DefaultConfigSource().getString("name", ""));

        AdItem withExperiment = new AdItem("a", "p2", "", "", AdSourceType.fromFormat(LormeTixAdFormat.INTERSTITIAL),
                new JSONObject(), new JSONObject().put("exp_key", 42));
        // app_config maps flag to exp_key, and the ad's experiment JSON gives 42 for that key.
        // other has no mapping, so the default 8 is returned.
        assertEquals(42, ConfigReader.getInt("flag", 8, withExperiment.getAdFormat(), withExperiment));
        assertEquals(8, ConfigReader.getInt("other", 8, withExperiment.getAdFormat(), withExperiment));
        ConfigReader.setFormatConfig(new JSONObject().put("expoItv", 500), LormeTixAdFormat.REWARDED);
        assertEquals(500, ConfigReader.getInt("expoItv", 0, LormeTixAdFormat.REWARDED, null));
    }
}
