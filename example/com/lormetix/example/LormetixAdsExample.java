package com.lormetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Pair;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.core.AppEnv;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.mmp.AdjustIdProvider;
import com.lormetix.adn.mmp.AppsFlyerProvider;
import com.lormetix.adn.prefs.AppSetIdProvider;
import com.lormetix.adn.prefs.ReportScheduler;
import com.lormetix.adn.request.AdInternalError;
import com.lormetix.adn.request.AdRequestListener;
import com.lormetix.adn.request.AdRequester;
import com.lormetix.adn.stats.StatsUploader;
import com.lormetix.stub.AdServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

// The host app's part for the lormetix SDK: it starts the ad server stand-in, starts the SDK with its one init
// call, loads ads for two placements, and prints what came back and what reached the stand-in: the reports and
// their retry, the install records and the daily report, the pending log files, and the ids the requests carry.
@RunWith(RobolectricTestRunner.class)
public class LormetixAdsExample {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        Application app = RuntimeEnvironment.getApplication();
        onWifiWithInstalledGame(app);
        // Log files an earlier run left where the SDK keeps them (AppEnv.getDirectory()); the newest one meets a
        // failing log server.
        File logs = new File(app.getFilesDir(), "lormetix_logs");
        logs.mkdirs();
        for (String name : new String[]{"log_1.txt", "log_2.txt", "log_3.txt"}) {
            Files.write(new File(logs, name).toPath(), ("crash trace of " + name).getBytes());
        }
        server.failNext("/upload", 1);

        AppContextHolder.init(app, new AppContextHolder.Settings("lx-demo-app", server.url("/config"), false));
        waitFor(() -> !ConfigCacheWriter.getUrl().isEmpty());
        System.out.println("config loaded from " + server.url("/config") + ": ad_load_url=" + ConfigCacheWriter.getUrl());
        ConfigManager config = ConfigManager.getInstance();
        System.out.println("config adco: app=" + config.getIntOr("adco", "", 1)
                + " lx_interstitial=" + config.getInt("adco", "lx_interstitial", LormeTixAdFormat.INTERSTITIAL, 1)
                + " lx_banner bmvira=" + config.getIntOr("bmvira", "lx_banner", 0)
                + " unset odcvset=" + config.getIntOr("odcvset", "", 5)
                + " negative feedback=" + config.isNegativeFeedbackSupported()
                + " remote log_url=" + AppContextHolder.get().getRemoteConfig().getString("log_url", ""));

        // L1: one filled placement, one without fill.
        load("lx_interstitial", LormeTixAdFormat.INTERSTITIAL);
        System.out.println("exp_info read after the load: expoItv="
                + ConfigReader.getInt("expoItv", 0, LormeTixAdFormat.INTERSTITIAL, null));
        load("lx_nofill", LormeTixAdFormat.BANNER);

        // L8: the ids requests carry.
        waitFor(() -> !AppSetIdProvider.getAppSetId().isEmpty());
        load("lx_rewarded", LormeTixAdFormat.REWARDED);
        List<String> adRequests = server.received("/ad");
        JSONObject last = new JSONObject(adRequests.get(adRequests.size() - 1));
        System.out.println("ad request sections: " + keys(last));
        System.out.println("ad request user_info: " + last.getJSONObject("user_info")
                + " (app set id fetched: " + AppSetIdProvider.getAppSetId() + ")");
        System.out.println("attribution SDKs: AppsFlyer " + pair(new AppsFlyerProvider().fetchId())
                + ", Adjust " + pair(new AdjustIdProvider().fetchId()) + " (code 1: SDK not in the app)");

        // L5: install records (the ad AdFilter dropped, the watched package) and the daily report.
        for (String body : server.await("/install", 2, 5000)) {
            System.out.println("stand-in /install received installations_info=" + new JSONObject(body).getString("installations_info"));
        }
        waitFor(() -> dailyReports(server) == 1 && ReportScheduler.getLastReportDay() >= 0);
        for (String body : server.received("/report")) {
            JSONObject report = new JSONObject(body);
            if (report.has("report_stage")) System.out.println("stand-in /report received the daily report: " + report.getString("events"));
        }
        ReportScheduler.reportDaily();
        Thread.sleep(500);
        System.out.println("daily reports after reportDaily() again the same day: " + dailyReports(server));

        // L4: the events logged so far are uploaded (the SDK does this every 30 s; run now); a refused upload
        // is retried after the next ad response.
        int before = server.received("/report").size();
        server.failNext("/report", 1);
        StatsUploader.getInstance().upload();
        System.out.println("stand-in /report refused an event upload of " + eventIds(server.await("/report", before + 1, 5000), before));
        load("lx_interstitial", LormeTixAdFormat.INTERSTITIAL);
        List<String> reports = server.await("/report", before + 2, 5000);
        JSONObject retried = new JSONObject(reports.get(before + 1));
        System.out.println("stand-in /report received the retry: report_type=" + retried.optString("report_type")
                + " raw_timestamp=" + retried.optLong("raw_timestamp") + " events " + eventIds(reports, before + 1));
        StatsUploader.getInstance().upload();
        System.out.println("stand-in /report received the next upload: events " + eventIds(server.await("/report", before + 3, 5000), before + 2));

        // L6: the pending log files.
        List<String> uploads = server.await("/upload", 3, 10000);
        Thread.sleep(300);
        System.out.println("stand-in /upload received " + uploads + " (the first answered HTTP 500)");
        System.out.println("log files left in " + AppEnv.getDirectory().getName() + ": " + Arrays.toString(AppEnv.getDirectory().list()));
        server.stop();
    }

    private static void load(String placementId, LormeTixAdFormat format) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        AdRequestListener listener = new AdRequestListener() {
            @Override
            public void onError(AdInternalError error) {
                System.out.println(placementId + ": onError " + error.toLormeTixAdError());
                done.countDown();
            }

            @Override
            public void onAds(List<Pair<LormeTixAd, LoadedAdInstance>> ads) {
                StringBuilder ids = new StringBuilder();
                for (Pair<LormeTixAd, LoadedAdInstance> ad : ads) ids.append(' ').append(ad.first.getAdId());
                System.out.println(placementId + ": onAds " + ads.size() + " ad(s):" + ids);
                done.countDown();
            }
        };
        AdRequester.of(placementId).requestAds(new AdConfig(), format, listener);
        done.await(10, TimeUnit.SECONDS);
    }

    // The device: on Wi-Fi, with the package the install report watches installed.
    private static void onWifiWithInstalledGame(Application app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.lormetix.demo.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.firstInstallTime = 1700000000000L;
        shadowOf(app.getPackageManager()).installPackage(game);
    }

    private static int dailyReports(AdServer server) throws Exception {
        int count = 0;
        for (String body : server.received("/report")) if (new JSONObject(body).has("report_stage")) count++;
        return count;
    }

    private static String eventIds(List<String> bodies, int index) throws Exception {
        JSONArray events = new JSONArray(new JSONObject(bodies.get(index)).getString("events"));
        StringBuilder ids = new StringBuilder().append(events.length()).append(':');
        for (int i = 0; i < events.length(); i++) ids.append(' ').append(events.getJSONObject(i).getInt("event_id"));
        return ids.toString();
    }

    private static String keys(JSONObject json) {
        StringBuilder keys = new StringBuilder();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) keys.append(it.next()).append(' ');
        return keys.toString().trim();
    }

    private static String pair(Pair<String, Integer> id) {
        return "id=" + id.first + " code=" + id.second;
    }

    // Waits while the main looper runs what the SDK posted to it.
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
