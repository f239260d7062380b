package com.lormetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.core.AppEnv;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.mmp.AdjustIdProvider;
import com.lormetix.adn.mmp.AppsFlyerProvider;
import com.lormetix.adn.prefs.AppSetIdProvider;
import com.lormetix.adn.prefs.ReportScheduler;
import com.lormetix.adn.stats.StatsUploader;
import com.lormetix.stub.AdServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

// The host app's part for the lormetix SDK: it starts the SDK with its one init call against the ad server
// stand-in, loads ads for three placements, and prints what came back and what reached the stand-in: the daily
// report, the ids the requests carry, the install records, an event upload refused and its retry, and the pending
// log files.
@RunWith(RobolectricTestRunner.class)
public class LormetixAdsExample {

    @Test
    public void run() throws Exception {
        LormetixHost host = new LormetixHost();
        AdServer server = host.server;
        // The device booted a day ago, so its uptime (SystemClock.elapsedRealtime) is past the install report's
        // interval. It has the package the install report watches, and log files an earlier run left where the SDK
        // keeps them (AppEnv.getDirectory()); the first upload meets a failing log server.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        PackageInfo game = new PackageInfo();
        game.packageName = "com.lormetix.demo.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.firstInstallTime = 1700000000000L;
        shadowOf(host.app.getPackageManager()).installPackage(game);
        // This directory has to match AppEnv.getDirectory(), or the SDK never sees these three
        // files.
        File logs = new File(host.app.getFilesDir(), "lormetix_logs");
        logs.mkdirs();
        for (String name : new String[]{"log_1.txt", "log_2.txt", "log_3.txt"}) {
            Files.write(new File(logs, name).toPath(), ("crash trace of " + name).getBytes());
        }
        // This is set before the SDK starts, so the very first log upload is the one answered with
        // an error.
        server.failNext("/upload", 1);

        host.startSdk();
        System.out.println("config loaded from " + server.url("/config") + ": ad_load_url=" + ConfigCacheWriter.getUrl());

        // L5: the daily report the SDK sends at its start (the day is kept once the stand-in accepted it).
        SdkTestSupport.waitFor(() -> ReportScheduler.getLastReportDay() >= 0);
        // The daily report is the first /report the SDK sends, hence index 0.
        System.out.println("stand-in /report received the daily report: " + new JSONObject(server.received("/report").get(0)).getString("events"));
        // L4: the stand-in refuses the SDK's next event upload.
        server.failNext("/report", 1);

        // L1: one filled placement, one without fill.
        LormetixHost.load("lx_interstitial", LormeTixAdFormat.INTERSTITIAL);
        LormetixHost.load("lx_nofill", LormeTixAdFormat.BANNER);

        // L8: the ids requests carry.
        SdkTestSupport.waitFor(() -> !AppSetIdProvider.getAppSetId().isEmpty());
        LormetixHost.load("lx_rewarded", LormeTixAdFormat.REWARDED);
        List<String> adRequests = server.received("/ad");
        // The last /ad body is the rewarded request just made.
        JSONObject last = new JSONObject(adRequests.get(adRequests.size() - 1));
        System.out.println("ad request sections: " + last.names());
        System.out.println("ad request user_info: " + last.getJSONObject("user_info")
                + " (app set id fetched: " + AppSetIdProvider.getAppSetId() + ")");
        System.out.println("attribution SDKs (id, code 1: SDK not in the app): AppsFlyer " + new AppsFlyerProvider().fetchId()
                + ", Adjust " + new AdjustIdProvider().fetchId());

        // L5: the install records (the ad AdFilter dropped, the watched package).
        for (String body : server.await("/install", 2, 5000)) {
            System.out.println("stand-in /install received installations_info=" + new JSONObject(body).getString("installations_info"));
        }

        // L4: the SDK uploads the events logged so far every 30 s; the refused upload is retried after the next ad
        // response.
        List<String> reports = server.await("/report", 2, (StatsUploader.INTERVAL_SECONDS + 10) * 1000);
        System.out.println("stand-in /report refused an event upload of " + eventIds(reports.get(1)));
        // A new ad response is what makes the SDK retry the refused upload.
        LormetixHost.load("lx_interstitial", LormeTixAdFormat.INTERSTITIAL);
        JSONObject retried = new JSONObject(server.await("/report", 3, 5000).get(2));
        System.out.println("stand-in /report received the retry: report_type=" + retried.optString("report_type")
                + " raw_timestamp=" + retried.optLong("raw_timestamp") + " events " + eventIds(retried.toString()));

        // L6: the pending log files.
        SdkTestSupport.waitFor(() -> server.received("/upload").size() == 3 && AppEnv.getDirectory().list().length == 1);
        System.out.println("stand-in /upload received " + server.received("/upload") + " (the first answered HTTP 500)");
        System.out.println("log files left in " + AppEnv.getDirectory().getName() + ": " + Arrays.toString(AppEnv.getDirectory().list()));
        server.stop();
    }

    // The number and ids of the events in a /report body.
    private static String eventIds(String body) throws Exception {
        JSONArray events = new JSONArray(new JSONObject(body).getString("events"));
        StringBuilder ids = new StringBuilder().append(events.length()).append(':');
        for (int i = 0; i < events.length(); i++) ids.append(' ').append(events.getJSONObject(i).getInt("event_id"));
        return ids.toString();
    }
}
