package com.lormetix.adn.prefs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.webkit.WebSettings;

import com.lormetix.adn.core.AppContextHolder;

import java.util.List;

/**
 * Device state read for ad requests. Each value is read when asked for; a value that can't be read
 * (no context yet, or the system refuses) gives a neutral default.
 */
public abstract class DeviceUtils {

    public static Context context() {
        return AppContextHolder.get().getContext();
    }

    /**
     * first: battery level in percent (-1 when unknown); second: whether it is charging.
     */
    public static Pair<Integer, Boolean> getBatteryInfo() {
        Context context = context();
        if (context == null) {
            return Pair.create(-1, false);
        }
        try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Integer division truncates: level 3 of scale 4 gives 75, level 45 of 100 gives
                // 45. A missing level or scale gives -1.
                int pct = level >= 0 && scale > 0 ? level * 100 / scale : -1;
                // A full battery counts as charging.
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                return Pair.create(pct, charging);
            }
            // Used only when no sticky broadcast came back.
            BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (manager != null) {
                return Pair.create(manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY), manager.isCharging());
            }
        } catch (Throwable ignored) {
        }
        return Pair.create(-1, false);
    }

    /**
     * Screen width and height in pixels, as the display currently has them.
     */
    public static Pair<Integer, Integer> getScreenSize() {
        Context context = context();
        if (context == null) {
            return Pair.create(0, 0);
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Pair.create(metrics.widthPixels, metrics.heightPixels);
    }

    public static long getMemorySizeBytes() {
        Context context = context();
        try {
            // A null context throws here and lands in the catch, giving 0.
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            return info.totalMem;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static boolean isAirplaneMode() {
        Context context = context();
        try {
            // A null context throws here and lands in the catch, giving false.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isDarkMode() {
        Context context = context();
        if (context == null) {
            return false;
        }
        // The mask keeps only the night bits of uiMode.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The user's font scale, 1.0 for the default size.
     */
    public static float getFontSize() {
        Context context = context();
        return context == null ? 1f : context.getResources().getConfiguration().fontScale;
    }

    public static boolean isScreenOff() {
        PowerManager power = powerManager();
        // Without a power manager the screen counts as on.
        return power != null && !power.isInteractive();
    }

    public static boolean isLowPowerMode() {
        PowerManager power = powerManager();
        return power != null && power.isPowerSaveMode();
    }

    public static PowerManager powerManager() {
        Context context = context();
        return context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Screen brightness 0-255, -1 when unknown.
     */
    public static int getScreenBright() {
        Context context = context();
        try {
            // A null context or missing setting gives -1 through the default or the catch.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The WebView's default user agent; the VM's HTTP agent when no WebView can tell.
     */
    public static String getUserAgent() {
        Context context = context();
        if (context != null) {
            try {
                String agent = WebSettings.getDefaultUserAgent(context);
                if (agent != null && !agent.isEmpty()) {
                    return agent;
                }
            } catch (Throwable ignored) {
            }
        }
        // Fallback when there is no context, or the WebView gave nothing or threw.
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    public static long getRemainDiskSize() {
        try {
            // The data partition, where app-private files live; 0 when it can't be read.
            return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static long getDiskSizeBytes() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Wall-clock time of the last boot, in ms.
     */
    public static long getBootTime() {
        // elapsedRealtime counts deep sleep too. Now 10,000,000 ms with 3,600,000 ms up gives
        // 6,400,000. Changing the wall clock shifts the result.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Whether this process is the one the user sees now.
     */
    public static boolean isAppForeground(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    // Only IMPORTANCE_FOREGROUND counts; a visible process of lower importance
                    // gives false, as does one absent from the list.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
