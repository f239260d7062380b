package com.lormetix.adn.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.source.AdSourceType;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A package installed with a known first-install time comes back in the first /install upload as
 * its target id and timestamp. A second flush inside the interval sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallAndDailyReportTest extends SdkTestSupport {
    @Test
    public void installRecordsGoOutOncePerInterval() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.lormetix.demo.game";
        game.applicationInfo = new ApplicationInfo();
        game.firstInstallTime = 1700000000000L;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        // The first flush needs an uptime past the interval, as on a device booted a day ago.
        ShadowSystemClock.advanceBy(Duration.ofHours(24));
        MarketingInstallReporter reporter = new MarketingInstallReporter();
        reporter.flushIfDue();
        // installations_info holds a JSON array encoded as a string, so it is parsed a second
        // time. await blocks for up to 5000 ms for the first body.
        JSONArray records = new JSONArray(new JSONObject(server.await("/install", 1, 5000).get(0)).getString("installations_info"));
        assertEquals("com.lormetix.demo.game", records.getJSONObject(0).getString("marketing_target_detail_id"));
        assertEquals(1700000000000L, records.getJSONObject(0).getLong("installed_timestamp"));
        reporter.flushIfDue();
        // The pause gives any second upload time to reach the server before the count is checked.
        Thread.sleep(500);
        assertEquals("not due again within 24 h", 1, server.received("/install").size());
    }

    @Test
    public void clickRecordedDuringUploadIsKeptAfterTheUpload() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofHours(24));
        AtomicReference<MarketingInstallReporter.Callback> inFlight = new AtomicReference<>();
        // upload() only keeps the callback, so the first upload stays in flight while the second
        // click is recorded.
        MarketingInstallReporter reporter = new MarketingInstallReporter() {
            @Override
            public void upload(JSONArray array, Callback callback) {
                inFlight.set(callback);
            }
        };
        reporter.recordClick(click("com.lormetix.demo.first"), false);
        // The flush must see the first click in prefs under "inss", so the test waits until it has
        // been written.
        SdkTestSupport.waitFor(() -> PrefsStore.getString("inss", "").contains("demo.first"));
        reporter.flushIfDue();
        SdkTestSupport.waitFor(() -> inFlight.get() != null);
        reporter.recordClick(click("com.lormetix.demo.second"), false);
        SdkTestSupport.waitFor(() -> PrefsStore.getString("inss", "").contains("demo.second"));
        // The server answers ret 0 for the upload that held only the first click.
        inFlight.get().onUploaded();
        // Completing the upload removes only the records it carried. The second click stays in
        // prefs and in pendingInstalls.
        SdkTestSupport.waitFor(() -> !PrefsStore.getString("inss", "").contains("demo.first"));
        assertTrue(PrefsStore.getString("inss", "").contains("demo.second"));
        assertNotNull(reporter.pendingInstalls.get("com.lormetix.demo.second"));
    }

    /**
     * Builds an interstitial item whose campaign target_id becomes the recorded install target.
     */
    private static AdItem click(String targetId) throws Exception {
        return new AdItem("a", "lx_interstitial", "", "", AdSourceType.fromFormat(LormeTixAdFormat.INTERSTITIAL),
                new JSONObject().put("target_id", targetId), null);
    }

    @Test
    public void dailyReportGoesOutOncePerDay() throws Exception {
        ReportScheduler.reportDaily();
        JSONObject report = new JSONObject(server.await("/report", 1, 5000).get(0));
        assertEquals(1, report.getInt("report_stage"));
        assertTrue(report.getString("events").contains("6001402"));
        // The day number comes from server time. The last report day is saved asynchronously, so
        // the test waits for it before calling again.
        int today = ReportScheduler.toDayNumber(ConfigManager.getInstance().getServerTime());
        SdkTestSupport.waitFor(() -> ReportScheduler.getLastReportDay() == today);
        ReportScheduler.reportDaily();
        Thread.sleep(500);
        assertEquals(1, server.received("/report").size());
        // Setting the last day back by one makes the next call due.
        ReportScheduler.saveLastReportDay(today - 1);
        ReportScheduler.reportDaily();
        assertEquals(2, server.await("/report", 2, 5000).size());
        // Days begin 57,600,000 ms (16 h) after the epoch. 57599999 is still day 0, and 57600000
        // starts day 1.
        assertEquals(0, ReportScheduler.toDayNumber(57599999L));
        assertEquals(1, ReportScheduler.toDayNumber(57600000L));
    }
}
