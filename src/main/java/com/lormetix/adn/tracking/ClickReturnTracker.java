/*
 * Measures, through static shared state, how long the app stays away between ActivityMonitor
 * background and foreground callbacks after an ad interaction. It reports durations through
 * EventLogger and notifies the IGDTBiz registered under the ad key. A begin method records the key
 * and a state code (1 click, 2 click-open, 3 inline, 4 playable) and calls onAdClickOpen.
 * registerLifecycle adds the single instance as an ActivityMonitor listener. Its onForeground
 * reports and clears states 1, 2 and 4. State 3 is driven instead by the static hooks
 * onAppForeground, onAppBackground, onLandingStart and onReturnToApp, which end with reset.
 */
package com.lormetix.adn.tracking;

import android.os.SystemClock;

import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.event.BackgroundEventBuilder;
import com.lormetix.adn.event.ExternalJumpEventBuilder;
import com.lormetix.adn.event.ExternalJumpWaitBuilder;
import com.lormetix.adn.event.StoreStayEventBuilder;
import com.lormetix.adn.prefs.Timer;
import com.lormetix.adn.lib.dysi.IGDTBiz;
import com.lormetix.adn.prefs.ActivityMonitor;
import com.lormetix.adn.logging.EventLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClickReturnTracker implements ActivityMonitor.Listener {

    public static final ConcurrentHashMap<String, EventSubject> adMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, IGDTBiz> bizMap = new ConcurrentHashMap<>();
    public static long pauseStartTime = 0;
    public static long resumeTime = 0;
    public static long landingStartTime = 0;
    public static long totalBackgroundTime = 0;
    public static long backgroundStartTime = 0;
    public static Timer timer = new Timer();
    public static long clickTime;
    /**
     * 0 means no pending interaction. The begin methods set 1 to 4 without checking the previous
     * state, so a new begin overwrites a pending one.
     */
    public static int state;
    public static String currentAdId;
    public static EventSubject currentAd;
    public static final ClickReturnTracker instance = new ClickReturnTracker();

    /**
     * The key must be non-null, because it is looked up in a ConcurrentHashMap, which rejects null
     * keys.
     */
    public static void beginClick(String key) { //点击
        currentAdId = key;
        state = 1;
        notifyClickOpen(currentAdId, 0);
    }

    public static void beginClickOpen(String key) { //点击
        currentAdId = key;
        state = 2;//打开
        notifyClickOpen(currentAdId, 1);
    }

    public static void beginInlineAd(EventSubject ad) { //页面内广告
        currentAd = ad;
        currentAdId = ad.getKey();//key存起来
        state = 3;
        notifyClickOpen(currentAdId, 0);
    }

    public static void beginPlayableClick(String key) {
        currentAdId = key;//key存起来
        state = 4;
        notifyClickOpen(currentAdId, 1);
    }

    public static void registerLifecycle() {
        ActivityMonitor.getInstance().addListener(instance);
    }

    public static void registerBiz(String key, IGDTBiz adBiz) {
        if ((adBiz != null) && (key != null)) {
            bizMap.put(key, adBiz);
        }
    }

    public static void unregisterBiz(String key) {
        if (key != null) {
            bizMap.remove(key);
        }
    }

    public static void addAd(EventSubject ad) {
        // The key must be non-null for the ConcurrentHashMap put. A second ad with the same key
        // replaces the first.
        String key = ad.getKey();
        adMap.put(key, ad);
    }

    public static void removeAd(String key) {
        adMap.remove(key);
    }

    @Override
    public boolean onBackground() {
        // Stored on every move to the background, whatever the state, so onForeground always
        // measures from the latest one.
        clickTime = SystemClock.elapsedRealtime();
        // With no pending interaction, the move to the background is logged once for each
        // registered ad.
        if (state == 0) {
            for (Map.Entry<String, EventSubject> entry : adMap.entrySet()) {
                EventLogger.track(6000500, entry.getValue());
            }
        }
        return false;
    }

    @Override
    public boolean onForeground() {
        // Example: background at 10,000 ms and foreground at 13,500 ms gives 3,500 ms.
        long clickOpenTime = SystemClock.elapsedRealtime() - clickTime;
        // States 1, 2 and 4 each log their own event with the elapsed time and pass 0 (state 1) or
        // 1 (states 2 and 4) to onAdClickReturn. Each then clears the state and key.
        if (state == 2) {
            ExternalJumpEventBuilder externalJumpEventBuilder = new ExternalJumpEventBuilder()
                    .setExternalJumpTime(clickOpenTime);
            EventLogger.track(6000306, adMap.get(currentAdId), externalJumpEventBuilder);
            IGDTBiz adBiz = bizMap.get(currentAdId);
            if (adBiz != null) {
                adBiz.onAdClickReturn(1);
            }
            state = 0;
            currentAdId = null;
        } else if (state == 1) {
            StoreStayEventBuilder storeStayEventBuilder = new StoreStayEventBuilder()
                    .setStoreStayTime(clickOpenTime);
            EventLogger.track(6000303, adMap.get(currentAdId), storeStayEventBuilder);
            IGDTBiz adBiz = bizMap.get(currentAdId);
            if (adBiz != null) {
                adBiz.onAdClickReturn(0);
            }
            state = 0;
            currentAdId = null;
        } else if (state == 4) {//点击可玩
            ExternalJumpWaitBuilder externalJumpWaitBuilder = new ExternalJumpWaitBuilder().setExternalJumpWait(clickOpenTime);
            EventLogger.track(6000322, adMap.get(currentAdId), externalJumpWaitBuilder);
            IGDTBiz adBiz = bizMap.get(currentAdId);
            if (adBiz != null) {
                adBiz.onAdClickReturn(1);
            }
            state = 0;
            currentAdId = null;
        } else {//不是点击,发退后台事件
            // State 3 also lands here, so an inline interaction logs background time for every ad
            // while keeping its state for onReturnToApp.
            for (Map.Entry<String, EventSubject> entry : adMap.entrySet()) {
                BackgroundEventBuilder backgroundEventBuilder = new BackgroundEventBuilder()
                        .setBackgroundTime(clickOpenTime);
                EventLogger.track(6000501, entry.getValue(), backgroundEventBuilder);
            }
        }
        return false;
    }

    public static void notifyClickOpen(String key, int landPageClick) {
        IGDTBiz adBiz = bizMap.get(key);
        if (adBiz != null) {
            adBiz.onAdClickOpen(landPageClick);
        }
    }

    public static void notifyClickPlayable(String adId, long duration) {
        IGDTBiz adBiz = bizMap.get(adId);
        if (adBiz != null) {
            adBiz.onAdClickPlayable(duration);
        }
    }

    /**
     * Clears the timing fields and the current ad but leaves the adMap and bizMap registrations in
     * place.
     */
    public static void reset() {
        timer.reset();
        state = 0;
        totalBackgroundTime = 0;
        pauseStartTime = 0;
        resumeTime = 0;
        landingStartTime = 0;
        backgroundStartTime = 0;
        currentAdId = null;
        currentAd = null;
    }

    public static void onAppBackground() {
        if (state != 3) {
            return;
        }
        pauseStartTime = SystemClock.elapsedRealtime();
        // Adds the time from the latest onAppForeground to this call, and reportOpenTimeout later
        // subtracts the sum. This relies on onAppForeground having run first; otherwise
        // backgroundStartTime is 0 and the whole elapsedRealtime value is added.
        totalBackgroundTime += pauseStartTime - backgroundStartTime;
    }

    public static void onReturnToApp() {
        if (state != 3) {
            return;
        }
        resumeTime = SystemClock.elapsedRealtime();
        // returning within 500 ms of the pause is treated as a failed inline open
        if (resumeTime - pauseStartTime > 500) {
            // After more than 500 ms away, the biz listener hears 0 and the landing stay time is
            // reported.
            IGDTBiz adBiz = bizMap.get(currentAdId);
            if (adBiz != null) {
                adBiz.onAdClickReturn(0);
            }
            reportOpenTimeout();
        } else {
            timer.stop();
            reportInlineOpenFail();//重开失败
        }
        // Runs on both branches, so every state-3 interaction ends here and the next one starts
        // from zero totals.
        reset();
    }

    public static void onLandingStart() {
        if (state != 3) {
            return;
        }
        // Stops the shared timer once the landing page starts. The fail branch of onReturnToApp
        // also stops it.
        timer.stop();
        landingStartTime = SystemClock.elapsedRealtime();
    }

    public static void onAppForeground() {
        if (state != 3) {
            return;
        }
        backgroundStartTime = SystemClock.elapsedRealtime();
    }

    public static void reportInlineOpenFail() {
        EventBuilder eventBuilder = new EventBuilder();
        eventBuilder.put("error_msg", "inline open fail");
        // Reports status 1 with a fixed message for the inline ad saved by beginInlineAd. It runs
        // before reset clears that ad.
        EventLogger.trackWithStatus(6000302, currentAd, 1, eventBuilder);
    }

    public static void reportOpenTimeout() {
        // Example: landing at 2,000 ms, resume at 9,000 ms and 1,500 ms accumulated gives 9,000 −
        // 2,000 − 1,500 = 5,500 ms.
        long storeStayTime = resumeTime - landingStartTime - totalBackgroundTime;
        StoreStayEventBuilder storeStayEventBuilder = new StoreStayEventBuilder()//第三方停留时间
                .setStoreStayTime(storeStayTime);
        EventLogger.track(6000303, adMap.get(currentAdId), storeStayEventBuilder);
    }
}
