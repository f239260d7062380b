package com.lormetix.adn.runtime;

import android.content.Context;
import android.text.TextUtils;

import com.lormetix.adn.callback.ResponseCallback;
import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.managers.localt.LocalTManager;
import com.lormetix.adn.prefs.AdvertisingIdProvider;
import com.lormetix.adn.prefs.AppSetIdProvider;
import com.lormetix.adn.prefs.MarketingInstallReporter;
import com.lormetix.adn.prefs.ReportScheduler;
import com.lormetix.adn.prefs.ThreadPools;
import com.lormetix.adn.reporting.ErrorReporter;
import com.lormetix.adn.request.AdRequest;
import com.lormetix.adn.exo.SafePlayers;
import com.lormetix.adn.stats.StatsUploader;
import com.lormetix.adn.task.queue.Priority;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.upload.PendingUploads;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * Loads the remote config when the SDK starts: posts a compact request to the settings' config
 * URL and hands the answer to ConfigManager.load. Once the config is there, it starts what works
 * from it: the device ids, the install and daily reports, the log upload and the event upload.
 */
public class SdkInitializer {
    public static final SdkInitializer INSTANCE = new SdkInitializer();

    public volatile Context context;
    public volatile boolean started;

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // Kept for start, which runs later from the response callback.
        this.context = context;
        String url = AppContextHolder.get().getSettings().getConfigUrl();
        // Without a config URL nothing else starts, because start runs only after a successful
        // load.
        if (TextUtils.isEmpty(url)) {
            ErrorReporter.report("No config URL");
            return;
        }
        // On Android, getBytes uses UTF-8, the platform default.
        byte[] body = AdRequest.createCompactRequest().toJsonObject().toString().getBytes();
        HttpClient.getInstance().send(new HttpRequest(url, Request.HttpMethod.POST, body), Priority.High, new ResponseCallback() {
            @Override
            public void onSuccess(Request request, JSONObject config) {
                // Loads before start so that the work start begins already sees the config.
                ConfigManager.getInstance().load(config, true);
                start();
            }

            @Override
            public void onFailure(Request request, int code, JSONObject response) {
                // Failures are only reported. Nothing here retries the load.
                ErrorReporter.report("Config load failed: HTTP " + code + " " + response);
            }

            @Override
            public void onError(Request request, int code, Exception e) {
                ErrorReporter.report("Config load failed: " + e);
            }
        });
    }

    /**
     * Runs once, after the first config load.
     */
    public synchronized void start() {
        // A later successful load runs nothing again. The flag is set before any work, so a throw
        // below still counts as started.
        if (started) {
            return;
        }
        started = true;
        AppSetIdProvider.fetch(context);
        SafePlayers.warmUp();
        // These run in this order as one task on the worker pool, off the thread that holds this
        // lock.
        ThreadPools.worker.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdProvider.fetch(context);
                LocalTManager.getInstance().refresh();
                ReportScheduler.reportDaily();
                new PendingUploads().run();
            }
        });
        MarketingInstallReporter.getInstance().scheduleFlush();
        // The first upload comes 30 seconds after start, and each next one 30 seconds after the
        // previous round ends.
        ThreadPools.scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // A failed round must not end the schedule.
                try {
                    StatsUploader.getInstance().upload();
                } catch (RuntimeException e) {
                    ErrorReporter.report("Event upload failed: " + e);
                }
            }
        }, StatsUploader.INTERVAL_SECONDS, StatsUploader.INTERVAL_SECONDS, TimeUnit.SECONDS);
    }
}
