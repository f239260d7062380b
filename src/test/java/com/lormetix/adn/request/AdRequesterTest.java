package com.lormetix.adn.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Pair;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.source.AdSourceType;
import com.lormetix.stub.AdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequesterTest extends SdkTestSupport {
    @Test
    public void loadsAFilledPlacementAndReportsNoFill() throws Exception {
        // The stub server fills lx_interstitial. lx_nofill gets no ad, reported as code 1 "Ad No
        // Fill".
        Outcome filled = load("lx_interstitial", LormeTixAdFormat.INTERSTITIAL);
        // ad-int-2's app is not installed: it is answered by an install record instead.
        assertEquals("[ad-int-1]", filled.adIds.toString());
        // The install record is sent asynchronously, so the test waits for it before asserting.
        SdkTestSupport.waitFor(() -> server.received("/install").toString().contains("com.lormetix.demo.notinstalled"));
        assertTrue(server.received("/install").toString().contains("com.lormetix.demo.notinstalled"));
        Outcome empty = load("lx_nofill", LormeTixAdFormat.BANNER);
        assertEquals(1, empty.error.errorCode);
        assertEquals("Ad No Fill", empty.error.toLormeTixAdError().getMessage());
    }

    @Test
    public void requestBodyHoldsItsSections() throws Exception {
        // Without a token the body holds every section and get_data_type 1. For an interstitial
        // that means ad_count 2 and placement_type 2.
        JSONObject full = AdRequest.create(new AdConfig(), LormeTixAdFormat.INTERSTITIAL, "lx_interstitial").toJsonObject();
        for (String section : new String[]{"req_time_stamp", "imp_info", "user_info", "device_info", "app_info", "authority_info", "city_info"}) {
            assertTrue(section, full.has(section));
        }
        assertEquals(1, full.getInt("get_data_type"));
        assertEquals(2, full.getJSONObject("imp_info").getInt("ad_count"));
        assertEquals(2, full.getJSONObject("imp_info").getInt("placement_type"));
        AdConfig withToken = new AdConfig();
        withToken.token = "bid-token";
        // A bid token gives get_data_type 4, drops device_info and app_info, and passes the token
        // in imp_info.
        JSONObject compact = AdRequest.create(withToken, LormeTixAdFormat.BANNER, "lx_banner").toJsonObject();
        assertFalse(compact.has("device_info"));
        assertFalse(compact.has("app_info"));
        assertEquals(4, compact.getInt("get_data_type"));
        assertEquals("bid-token", compact.getJSONObject("imp_info").getString("token"));
    }

    @Test
    public void errorModel() throws Exception {
        // Code 3 is a server error, either HTTP 500 or a body that is not JSON. Code 2 is a failed
        // connection. An empty placement id gives NO_AD_UNIT_ID.
        server.failNext("/ad", 1);
        AdInternalError http = load("lx_interstitial", LormeTixAdFormat.INTERSTITIAL).error;
        assertEquals(3, http.errorCode);
        assertEquals("Server Error - Http Code 500", http.errorMsg);
        // Pointing ad_load_url at a landing page that is not JSON produces the "Invalid Data"
        // error.
        ConfigCacheWriter.write(new JSONObject().put("ad_load_url", server.url("/landing/not-json")));
        AdInternalError parse = load("lx_interstitial", LormeTixAdFormat.INTERSTITIAL).error;
        assertEquals(3, parse.errorCode);
        assertTrue(parse.errorMsg, parse.errorMsg.startsWith("Server Error - Invalid Data"));
        // Starting a server and stopping it at once leaves a URL with nothing listening.
        AdServer gone = AdServer.start();
        gone.stop();
        ConfigCacheWriter.write(new JSONObject().put("ad_load_url", gone.url("/ad")));
        AdInternalError network = load("lx_interstitial", LormeTixAdFormat.INTERSTITIAL).error;
        assertEquals(2, network.errorCode);
        assertEquals("Network Error - No Connect", network.errorMsg);
        assertEquals(AdError.NO_AD_UNIT_ID, load("", LormeTixAdFormat.BANNER).error);
    }

    /**
     * Two ads are dropped: installed-type1 and missing-type2. The survivors keep their input
     * order. The /install body holds the installed app's timestamp 1234 and the missing package.
     */
    @Test
    public void adFilterDropsAdsAnsweredByAnInstallRecord() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.lormetix.demo.game";
        installed.applicationInfo = new ApplicationInfo();
        installed.firstInstallTime = 1234L;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        List<Pair<LormeTixAd, LoadedAdInstance>> ads = new ArrayList<>();
        ads.add(ad("installed-type1", 1, "com.lormetix.demo.game"));
        ads.add(ad("installed-type2", 2, "com.lormetix.demo.game"));
        ads.add(ad("missing-type2", 2, "com.lormetix.demo.none"));
        ads.add(ad("plain", 0, "com.lormetix.demo.none"));
        List<Pair<LormeTixAd, LoadedAdInstance>> kept = AdFilter.filterAds(ads, "lx_interstitial", LormeTixAdFormat.INTERSTITIAL, new EventSubject());
        assertEquals(2, kept.size());
        assertEquals("installed-type2", kept.get(0).second.getAdId());
        assertEquals("plain", kept.get(1).second.getAdId());
        String installations = new JSONObject(server.await("/install", 1, 5000).get(0)).getString("installations_info");
        assertTrue(installations, installations.contains("\"installed_timestamp\":1234") && installations.contains("com.lormetix.demo.none"));
        // An ad with cache_type 0 builds no cached report.
        assertNull(AdFilter.buildCachedReport(ads.get(3).second));
    }

    /**
     * Pairs the converted ad with its raw item, in the same shape filterAds takes.
     */
    private static Pair<LormeTixAd, LoadedAdInstance> ad(String id, int cacheType, String pkg) throws Exception {
        JSONObject campaign = new JSONObject().put("ad_id", id).put("cache_type", cacheType)
                .put("app_info", new JSONObject().put("package_name", pkg));
        AdItem item = new AdItem("a", "lx_interstitial", "", "", AdSourceType.fromFormat(LormeTixAdFormat.INTERSTITIAL), campaign, null);
        return Pair.create(AdConverter.convert(item), item);
    }

    /**
     * Either callback releases the latch. Only one is expected per load.
     */
    static class Outcome implements AdRequestListener {
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> adIds = new ArrayList<>();
        AdInternalError error;

        @Override
        public void onError(AdInternalError error) {
            this.error = error;
            done.countDown();
        }

        @Override
        public void onAds(List<Pair<LormeTixAd, LoadedAdInstance>> ads) {
            for (Pair<LormeTixAd, LoadedAdInstance> ad : ads) adIds.add(ad.first.getAdId());
            done.countDown();
        }
    }

    static Outcome load(String placementId, LormeTixAdFormat format) throws InterruptedException {
        Outcome outcome = new Outcome();
        AdRequester.of(placementId).requestAds(new AdConfig(), format, outcome);
        // Fails instead of hanging if neither callback comes within 10 s.
        assertTrue("no answer for " + placementId, outcome.done.await(10, TimeUnit.SECONDS));
        return outcome;
    }
}
