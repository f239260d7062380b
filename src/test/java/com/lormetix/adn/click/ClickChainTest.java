package com.lormetix.adn.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.fullscreen.AdView;
import com.lormetix.adn.source.AdSourceType;
import com.lormetix.adn.tracking.ClickController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickChainTest extends SdkTestSupport {
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // activeClicks is static, and one test sets it to 3 or 4. Resetting it keeps later tests'
        // clicks from being refused.
        ClickDispatcher.activeClicks.set(0);
    }

    AdItem ad(String campaign) throws Exception {
        JSONObject json = new JSONObject(campaign).put("click_url", server.url("/click"))
                .put("landing_url", server.url("/landing/a1")).put("ad_id", "a1").put("trace_id", "tr-9")
                .put("click_track_urls", new JSONArray().put(server.url("/track?e=click")));
        return new AdItem("app", "p1", "", "", AdSourceType.UNIFIED_INTERSTITIAL_FULLSCREEN, json, null);
    }

    void click(AdItem item) {
        new ClickController(item, new AdView(app)).handleClick(new ClickInfo(item), null, 0);
    }

    Intent started() throws Exception {
        SdkTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void clickReportsAndOpensTheDeepLink() throws Exception {
        click(ad("{deep_link_url:'demo://offer/1', click_chain:'[2,4]'}"));
        assertEquals("demo://offer/1", started().getDataString());
        JSONObject report = new JSONObject(server.await("/click", 1, 5000).get(0));
        // The click id is the trace id tr-9 followed by "_".
        assertTrue(report.getString("sdk_click_id").startsWith("tr-9_"));
        // The tracking request arrives with its query, e=click, intact.
        assertEquals("e=click", server.await("/track", 1, 5000).get(0));
    }

    @Test
    public void chainFollowsTheAdsCodesElseItsOpenInAppDefault() throws Exception {
        // Codes alone give the dynamic chain, and open_in_app with no codes gives the full chain.
        // A click_chain that is not JSON gives the default chain.
        assertEquals("DynamicHandlerChain [ClickReportHandler -> IntentClickHandler -> StoreHandler]", chain("{click_chain:'[5,3,9]'}"));
        assertEquals("FullHandlerChain [ClickReportHandler -> ActivityHandler -> IntentClickHandler -> StoreHandler -> DirectIntentHandler]",
                chain("{open_in_app:true, click_chain:'[]'}"));
        assertEquals("DefaultHandlerChain [ClickReportHandler -> ActivityHandler -> DirectIntentHandler]", chain("{click_chain:'not json'}"));
    }

    String chain(String campaign) throws Exception {
        return ChainBuilder.buildChain(new ClickContext.ClickContextBuilder(ad(campaign)).build()).toString();
    }

    @Test
    public void aDeepLinkNoAppOpensFallsBackToTheLandingPage() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);
        click(ad("{deep_link_url:'demo://offer/1', click_chain:'[2,4]'}"));
        assertEquals(server.url("/landing/a1"), started().getDataString());
    }

    @Test
    public void storeLinkAndReportCarryTheSameClickId() throws Exception {
        // The {sdk_click_id} placeholder in store_params becomes the same id that the /click
        // report carries.
        click(ad("{open_in_app:true, click_chain:'[3]', store_params:'ref={sdk_click_id}', app_info:{package_name:'com.demo.shop'}}"));
        String clickId = new JSONObject(server.await("/click", 1, 5000).get(0)).getString("sdk_click_id");
        assertEquals("https://play.google.com/store/apps/details?id=com.demo.shop&ref=" + clickId, started().getDataString());
    }

    @Test
    public void clicksBeyondThreeRunningAndClicksWithoutUrlAreRefused() throws Exception {
        // true means refuse. A null context and an empty click_url are both refused.
        assertTrue(ClickDispatcher.validate(null));
        AdItem noUrl = ad("{}");
        noUrl.campaign.put("click_url", "");
        assertTrue(ClickDispatcher.validate(new ClickContext.ClickContextBuilder(noUrl).build()));
        // With 4 clicks counted, a new click starts nothing. With 3, it still opens the landing
        // page.
        ClickDispatcher.activeClicks.set(4);
        click(ad("{click_chain:'[4]'}"));
        // A refused click leaves nothing to wait for, so a fixed 300 ms stands in as the wait.
        Thread.sleep(300);
        assertNull(shadowOf(app).peekNextStartedActivity());
        ClickDispatcher.activeClicks.set(3);
        click(ad("{click_chain:'[4]'}"));
        assertEquals(server.url("/landing/a1"), started().getDataString());
    }
}
