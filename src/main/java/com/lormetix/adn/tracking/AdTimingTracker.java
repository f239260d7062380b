/*
 * Turns video playback lifecycle callbacks into detail events for one ad. onStart stamps the start
 * time that onReady later uses to compute startup duration. onStall accumulates a stall count and
 * the longest stall, and onFinish reports those stalls before the play-time event, but only if any
 * occurred. Most events carry the video URL, the player position, the strategy and main-format ids
 * (with "0" when absent) and the precache flag. All events go through the two helpers at the
 * bottom, which tie each event to the ad.
 */
package com.lormetix.adn.tracking;

import android.os.SystemClock;

import com.lormetix.adn.video.callback.TimingTask;
import com.lormetix.adn.slot.VideoFormat;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.event.VideoEventBuilder;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.logging.EventLogger;

public class AdTimingTracker extends TimingTask {

    public final AdItem ad;
    /**
     * Zero until onStart runs; if onReady arrives first, the computed duration is the raw
     * elapsed-realtime value.
     */
    public long startTime;
    public final int position;
    public long maxStallMs = 0;
    public int stallCount;

    public AdTimingTracker(AdItem ad, int position) {
        this.ad = ad;
        this.position = position;
    }

    @Override
    public void onStart() {
        startTime = SystemClock.elapsedRealtime();
        VideoFormat slot = ad.getMainSlot();
        VideoFormat[] tracks = ad.getSlots();
        VideoEventBuilder builder = new VideoEventBuilder().setVideoUrl(ad.getVideoUrl()).setPlayerType(position)
            .setOptimizedFormatId(ad.getStrategy() == null ? "0" : ad.getStrategy().getId()).setCached(ad.isPrecached())
            .setFormatId(slot == null ? "0" : slot.getId())
            .setFirstFormatId(null != tracks && tracks.length != 0 ? tracks[0].getId() : "0");
        reportEvent(6000900, builder);
    }

    @Override
    public void onStopped() {
        VideoFormat slot = ad.getMainSlot();
        VideoEventBuilder builder = new VideoEventBuilder().setVideoUrl(ad.getVideoUrl()).setPlayerType(position)
            .setOptimizedFormatId(ad.getStrategy() == null ? "0" : ad.getStrategy().getId()).setCached(ad.isPrecached())
            .setFormatId(slot == null ? "0" : slot.getId());
        reportEvent(6000903, builder);
    }

    @Override
    public void onReady() {
        // A start at 5000 ms and ready at 5750 ms gives a startup duration of 750.
        int duration = (int) (SystemClock.elapsedRealtime() - startTime);
        VideoFormat slot = ad.getMainSlot();
        VideoEventBuilder builder = new VideoEventBuilder().setOptimizedFormatId(ad.getStrategy() == null ?
            "0" : ad.getStrategy().getId()).setCached(ad.isPrecached()).setFormatId(slot == null ? "0" : slot.getId())
            .setPlayerType(position).setVideoStartDuration(duration);
        reportEvent(6000902, builder);
    }

    @Override
    public void onStall(long ms) {
        ++stallCount;
        // Stalls of 200, 900 and 300 ms leave stallCount at 3 and maxStallMs at 900.
        maxStallMs = Math.max(ms, maxStallMs);
    }

    @Override
    public void onError(int what, Exception e) {
        VideoFormat slot = ad.getMainSlot();
        VideoEventBuilder builder = new VideoEventBuilder().setVideoUrl(ad.getVideoUrl()).setPlayerType(position)
            .setOptimizedFormatId(ad.getStrategy() == null ? "0" : ad.getStrategy().getId()).setCached(ad.isPrecached())
            .setFormatId(slot == null ? "0" : slot.getId());
        // The player's error code travels as the event's value rather than inside the builder.
        reportEventWithValue(6000901, what, builder);
    }

    @Override
    public void onFinish(long ms) {
        VideoFormat slot = ad.getMainSlot();
        String url = ad.getVideoUrl();
        String formatId = slot == null ? "0" : slot.getId(),
            policy = ad.getStrategy() == null ? "0" : ad.getStrategy().getId();
        boolean precache = ad.isPrecached();
        // The stutter event is skipped when playback had no stalls, but the play-time event is
        // sent regardless.
        if (stallCount != 0) {
            VideoEventBuilder lagging = new VideoEventBuilder().setVideoUrl(url).setPlayerType(position)
                .setOptimizedFormatId(policy).setCached(precache).setFormatId(formatId)
                .setStutterCount(stallCount).setMaxStutterDuration(maxStallMs);
            reportEvent(6000904, lagging);
        }
        VideoEventBuilder timing = new VideoEventBuilder().setVideoUrl(url).setPlayerType(position)
            .setOptimizedFormatId(policy).setCached(precache).setFormatId(formatId).setVideoPlayTime(ms);
        reportEvent(6000905, timing);
    }

    public final void reportEvent(int templateId, EventBuilder builder) {
        EventLogger.logDetail(templateId, EventSubject.fromAd(ad), builder);
    }

    public final void reportEventWithValue(int templateId, Integer value, EventBuilder builder) {
        EventLogger.logDetailWithValue(templateId, EventSubject.fromAd(ad), value, builder);
    }
}
