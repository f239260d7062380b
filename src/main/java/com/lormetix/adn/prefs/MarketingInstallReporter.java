/*
 * Collects click records for marketed packages and periodically uploads them, together with
 * install status for a configured list of packages, to an install-report endpoint. Settings come
 * from ConfigManager when the singleton is built. Pending clicks live in an LRU cache that is
 * mirrored to PrefsStore as a JSON array, so they survive restarts. scheduleFlush starts a flush
 * after an optional delay, flushIfDue enforces the minimum interval, upload posts the batch, and
 * only a server reply with ret 0 removes the sent clicks.
 */
package com.lormetix.adn.prefs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.callback.ResponseCallback;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.transport.Response;
import com.lormetix.adn.json.JsonBuilder;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.config.Defaults;
import com.lormetix.adn.request.AdRequest;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.endpoint.ConfigCacheWriter;

public class MarketingInstallReporter {
  public static final int NO_RESULT = 0;
  public interface Callback{
    void onUploaded();
  }
  public final boolean enabled;
  /**
   * The minimum gap between uploads. The configured hours are converted to milliseconds, so 24
   * becomes 24 × 3,600,000 = 86,400,000.
   */
  public final long intervalMillis;
  public final int delayMinutes;
  /**
   * Comes from a comma-separated package list in config. An empty or blank value gives an empty
   * array, so only pending clicks are reported.
   */
  public final String[] packageNames;
  /**
   * Keyed by package id with the click JSON as the value, so a newer click for the same id
   * replaces the older one.
   */
  public final LruCache pendingInstalls;
  /**
   * The elapsedRealtime of the last upload attempt. It starts at 0, so the first flush passes only
   * once uptime exceeds the interval.
   */
  public volatile long lastReportTime;

  public MarketingInstallReporter() {
    this.enabled =
        ConfigManager.getInstance().getIntOr("odcn_iap", "", Defaults.IAP_ENABLED) == 1;
    this.intervalMillis = ConfigManager.getInstance().getIntOr("odcn_iap_t", "", Defaults.IAP_INTERVAL_HOURS) *
        60L * 60L * 1000L;
    this.delayMinutes = ConfigManager.getInstance().getIntOr("odcn_iap_d", "", Defaults.IAP_DELAY_MINUTES);
    String concerned = ConfigManager.getInstance().getStringOr("odcn_iap_l", "", "").trim();
    if (!TextUtils.isEmpty(concerned)) {
      packageNames = concerned.split(",");
    } else {
      packageNames = new String[0];
    }
    int max =
        ConfigManager.getInstance().getIntOr("odcn_iap_mn", "", Defaults.IAP_MAX_NUM);
    // Stored data that fails to parse is replaced with an empty array, both in memory and in
    // preferences.
    String json = PrefsStore.getString("inss", "[]");
    JSONArray array;
    try {
      array = new JSONArray(json);

    } catch (JSONException e) {
      array = new JSONArray();
      PrefsStore.putString("inss", "[]");
    }
    // Capacity is the larger of the configured maximum and the stored count, so reloading never
    // evicts saved records. For example, 7 stored records and a maximum of 5 gives room for 7.
    int num = Math.max(array.length(), max);
    pendingInstalls = new LruCache<>(num);
    for (int i = 0; i < array.length(); i++) {
      JSONObject obj = array.optJSONObject(i);
      String pkg = obj.optString("marketing_target_detail_id", "");
      if (!TextUtils.isEmpty(pkg)) {
        pendingInstalls.put(pkg, obj);
      }
    }
  }

  public void recordClick(final AdItem item, final boolean installed) {
    // Server time is read on the calling thread, so the timestamp is taken at the click rather
    // than when the worker runs.
    final long serverTime = ConfigManager.getInstance().getServerTime();
    ThreadPools.worker.submit(new Runnable() {
      @Override
      public void run() {
        JSONObject obj = new JsonBuilder()
            .put("marketing_target_detail_id", item.getId())
            .put("installed_status", installed ? 1 : 0)
            .put("click_timestamp", serverTime)
            .toJson();
        pendingInstalls.put(item.getId(), obj);
        // The whole cache is rewritten to preferences after each click, so the stored copy matches
        // the cache.
        String json = new JSONArray(pendingInstalls.snapshot().values()).toString();
        PrefsStore.putString("inss", json);
      }
    });
  }

  public void flushIfDue() {
    if (!enabled) {
      return;
    }
    final long now = SystemClock.elapsedRealtime();
    if (now - lastReportTime < intervalMillis) {
      return;
    }
    ThreadPools.worker.submit(new Runnable() {
      @Override
      public void run() {
        // Rechecked on the worker because several flushes can be queued before any of them updates
        // lastReportTime.
        if (now - lastReportTime < intervalMillis) {
          return;
        }
        // Set before the upload, so a failed upload still waits a full interval before the next
        // attempt.
        lastReportTime = now;
        JSONArray array = new JSONArray();
        for (String pkg : packageNames) {
          // Each configured package gets a record: installed 1 with its first-install time, or 0
          // with timestamp 0 when it is not found.
          array.put(buildInstallRecord(pkg, getInstallTime(pkg)));
        }
        final Map snapshot = pendingInstalls.snapshot();
        for (JSONObject record : (Collection<JSONObject>) snapshot.values()) {
          array.put(record);
        }
        if (array.length() > 0) {
          upload(array, new Callback() {
            @Override
            public void onUploaded() {
              ThreadPools.worker.submit(new Runnable() {
                @Override
                public void run() {
                  // Pending clicks are cleared only after the server answers ret 0; clicks added
                  // or replaced meanwhile stay for the next upload.
                  synchronized (pendingInstalls) {
                    for (Object pkg : snapshot.keySet()) {
                      if (pendingInstalls.get(pkg) == snapshot.get(pkg)) {
                        pendingInstalls.remove(pkg);
                      }
                    }
                  }
                  PrefsStore.putString("inss", new JSONArray(pendingInstalls.snapshot().values()).toString());
                }
              });
            }
          });
        }
      }
    });
  }

  public void scheduleFlush() {
    if (!enabled) {
      return;
    }
    // A non-positive delay calls flushIfDue straight away, and flushIfDue still moves the work to
    // the worker.
    if (delayMinutes > 0) {
      ThreadPools.scheduler.schedule(new Runnable() {
        @Override
        public void run() {
          flushIfDue();
        }
      }, delayMinutes, TimeUnit.MINUTES);
    } else {
      flushIfDue();
    }
  }

  public void upload(JSONArray array, final Callback callback) {
    AdRequest adRequest = AdRequest.create(array.toString());
    HttpRequest request =
        new HttpRequest(ConfigCacheWriter.getInstallUrl(), Request.HttpMethod.POST, adRequest.toJsonObject().toString().getBytes());
    HttpClient.getInstance().send(request, new ResponseCallback() {
      @Override
      public void onResponse(Request request, Response response) {
        // Only HTTP 200 with a JSON ret of 0 counts as success, and a missing ret reads as -1.
        // Failures and parse errors are ignored, which leaves the pending clicks for a later
        // flush.
        try {
          if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            String text = response.getText();
            JsonBuilder store = new JsonBuilder(text);
            JSONObject json = store.toJson();
            int retCode = json.optInt("ret", -1);
            if (retCode == 0) {
              if (callback != null) {
                callback.onUploaded();
              }
            }
          }
        } catch (Exception e) {

        }
      }

      @Override
      public void onFailure(Request request, Exception e) {

      }
    });
  }

  public static JSONObject buildInstallRecord(String pkg, long installTime) {
    return new JsonBuilder()
        .put("marketing_target_detail_id", pkg)
        .put("installed_status", installTime > 0 ? 1 : 0)
        .put("installed_timestamp", installTime)
        .toJson();
  }

  /**
   * Returns the first-install time in milliseconds, or 0 when the package is not installed or
   * cannot be queried.
   */
  public long getInstallTime(String pkg) {
    Context context = AppContextHolder.get().getContext();
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo info = pm.getPackageInfo(pkg, 0);
      return info.firstInstallTime;
    } catch (Throwable ignored) {
    }
    return 0;
  }

  public static MarketingInstallReporter getInstance() {
    return Holder.INSTANCE;
  }

  public static abstract class Holder {
    public static final MarketingInstallReporter INSTANCE = new MarketingInstallReporter();
  }
}
