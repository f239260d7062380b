package com.lormetix.adn.video;

import android.os.SystemClock;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.listener.AdListenerAdapter;
import com.lormetix.adn.request.RequestStatistics;
import com.lormetix.adn.tracking.AdTimingTracker;

/**
 * Follows an ad's video player and reports its timing (start, ready, stalls, errors, play time)
 * through an AdTimingTracker, and its plays and stalls to the request throttle (RequestStatistics).
 */
public class VideoTimingListener extends AdListenerAdapter {
    public final AdTimingTracker timing;
    public final RequestStatistics.VideoEventTracker health = new RequestStatistics.VideoEventTracker();
    public long startedAt;
    public long stallStart;

    public VideoTimingListener(AdItem item) {
        timing = new AdTimingTracker(item, 0);
    }

    @Override
    public void onPreparing() {
        timing.onStart();
        health.onStart();
    }

    @Override
    public void onPrepared() {
        timing.onReady();
    }

    @Override
    public void onStarted() {
        // Only the first start counts, so a resume does not reset the play time.
        if (startedAt == 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onBufferingStart() {
        stallStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void onBufferingEnd() {
        // An end without a start is ignored; resetting to 0 keeps one stall from being reported
        // twice.
        if (stallStart > 0) {
            timing.onStall(SystemClock.elapsedRealtime() - stallStart);
            health.onStall(SystemClock.elapsedRealtime() - stallStart);
            stallStart = 0;
        }
    }

    @Override
    public void onCompleted() {
        // Play time runs from the first start to completion, stalls and pauses included; 0 if
        // playback never started.
        timing.onFinish(startedAt == 0 ? 0 : SystemClock.elapsedRealtime() - startedAt);
    }

    @Override
    public void onError(int code, Exception cause) {
        timing.onError(code, cause);
    }
}
