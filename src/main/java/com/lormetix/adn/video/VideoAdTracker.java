package com.lormetix.adn.video;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.event.MuteEventBuilder;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.prefs.Timer;
import com.lormetix.adn.tracker.AdTracker;
import com.lormetix.adn.tracking.AdContext;
import com.lormetix.adn.volume.VolumeReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The tracker of a video ad: on the ticks of its countdown it hands the time on to the ad (its
 * AdContext); it brings the listener that reports the video's timing, and a volume receiver that
 * logs when the user mutes or unmutes while the ad is attached. For an ad without video it is
 * never available and brings neither.
 */
public class VideoAdTracker extends AdTracker {
    public final AdItem item;
    public final int mode;
    public final VideoTimingListener timingListener;
    public final VolumeReceiver volumeReceiver;
    public Timer timer;

    public VideoAdTracker(AdItem item, int mode, AdContext context) {
        super(context);
        this.item = item;
        this.mode = mode;
        // Null for an ad without video, and getTimingListener then returns null.
        this.timingListener = item.isVideo() ? new VideoTimingListener(item) : null;
        // Volume 0 is logged as muted, any other level as unmuted. The receiver is built for every
        // ad, but only getObservers hands it out, and only for video.
        this.volumeReceiver = new VolumeReceiver(volume ->
                EventLogger.log(6000401, EventSubject.create(item), new MuteEventBuilder().setMuted(volume == 0)));
    }

    @Override
    public boolean isAvailable() {
        return item.isVideo() && super.isAvailable();
    }

    public VideoTimingListener getTimingListener() {
        return timingListener;
    }

    /**
     * What follows the ad view's attach state for the video: this tracker and the volume receiver.
     */
    public Collection getObservers() {
        List observers = new ArrayList();
        if (item.isVideo()) {
            observers.add(this);
            observers.add(volumeReceiver);
        }
        return observers;
    }

    /**
     * The session brings its own skip control.
     */
    public AdSkipButton getSkipButton() {
        return null;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public void prepare() {
        // Does nothing unless setTimer came first, so the order of those two calls matters.
        if (timer != null && item.isVideo()) {
            timer.addListener(this);
        }
    }

    @Override
    public boolean onTimer(long elapsed) {
        // Read once into a local, so the null check and the call see the same reference.
        AdContext context = viewRef;
        if (context != null) {
            context.onTick(elapsed);
        }
        return super.onTimer(elapsed);
    }

    @Override
    public void release() {
        // Removed before the base release, so no later tick reaches this tracker.
        if (timer != null) {
            timer.removeListener(this);
        }
        super.release();
    }
}
