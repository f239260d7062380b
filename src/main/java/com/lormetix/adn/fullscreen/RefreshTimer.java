/*
 * Controls an ad played inside an existing BannerView instead of a separate activity.
 * chooseActiveView builds a BannerAdTracker and a DelayedImpressionTracker, stores both in adViews
 * and prefers the delayed one when available. getLifecycleObservers then creates the
 * ViewabilityCheck, and getViewObservers and release read it, so those calls depend on that order.
 * Player callbacks move state between NONE, READY and COMPLETE, and VisibilityCallback, handed to
 * the ViewabilityCheck, toggles PLAY and PAUSE to drive the player. When a tracker completes,
 * completionRunnable stops the timer, completes every tracker and runs onClose.
 */
package com.lormetix.adn.fullscreen;

import android.view.View;
import android.view.ViewGroup;

import com.lormetix.adn.analytics.AnalyticsActionType;
import com.lormetix.adn.analytics.UserActionManager;
import com.lormetix.adn.banner.BannerView;
import com.lormetix.adn.click.ClickInfo;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.event.MuteEventBuilder;
import com.lormetix.adn.event.RewardActionBuilder;
import com.lormetix.adn.impression.DelayedImpressionTracker;
import com.lormetix.adn.interaction.TouchPoint;
import com.lormetix.adn.listener.AdListenerAdapter;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.nativead.BannerAdTracker;
import com.lormetix.adn.prefs.Timer;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.tracker.AdTracker;
import com.lormetix.adn.tracking.ViewabilityCheck;

import java.util.LinkedList;
import java.util.List;

public class RefreshTimer extends BaseAdController {
    /**
     * Created lazily and then reused by getAdListener.
     */
    public VideoAdListener adListener;
    public ViewabilityCheck playbackProgressView;
    public DelayedImpressionTracker playerView;
    public final VisibilityCallback playbackControl;
    /**
     * Starts at NONE. onPrepared sets READY and onCompleted sets COMPLETE, while
     * VisibilityCallback switches between PLAY and PAUSE.
     */
    public PlaybackState state;
    /**
     * Holds the two trackers from the latest chooseActiveView call; it is cleared and refilled
     * each time.
     */
    public final List adViews;
    /**
     * Passed to both trackers as their completion action.
     */
    public final Runnable completionRunnable;
    public BannerView container;
    public Runnable onClose;

    public RefreshTimer(BannerView container, AdItem item, Runnable onClose) {
        super(item);
        this.state = PlaybackState.NONE;
        this.adViews = new LinkedList<>();
        this.playbackControl = new VisibilityCallback();
        this.completionRunnable = new Runnable() {
            @Override
            public void run() {
                RefreshTimer.this.timer.stop();
                for (AdTracker cb : (List<AdTracker>) RefreshTimer.this.adViews) {
                    cb.onComplete();
                }
                // onClose runs only while a container and a close action are both set.
                if (RefreshTimer.this.container != null && RefreshTimer.this.onClose != null) {
                    RefreshTimer.this.onClose.run();
                }
            }
        };
        this.container = container;
        this.onClose = onClose;
    }

    /**
     * A config-change pause marks the item paused and uses the player's internal pause; other
     * pauses use a plain pause. The player is not touched when there is none or the video has
     * completed.
     */
    @Override
    public void setPaused(boolean isChangingConfig) {
        if (isChangingConfig) {
            this.adItem.setPaused(true);
        }
        if (this.videoPlayer != null && !this.session.isVideoCompleted()) {
            if (isChangingConfig) {
                this.videoPlayer.pauseInternal();
            } else {
                this.videoPlayer.pause();
            }
        }
    }

    /**
     * Mirrors setPaused in reverse order: the player resumes first, then a config-change resume
     * clears the item's paused flag.
     */
    @Override
    public void setResumed(boolean isChangingConfig) {
        if (this.videoPlayer != null && !this.session.isVideoCompleted()) {
            if (isChangingConfig) {
                this.videoPlayer.resumeInternal();
            } else {
                this.videoPlayer.play();
            }
        }
        if (isChangingConfig) {
            this.adItem.setPaused(false);
        }
    }

    /**
     * Releases each tracker, then the base controller, then the ViewabilityCheck built in
     * getLifecycleObservers.
     */
    @Override
    public void release() {
        for (AdTracker cb : (List<AdTracker>) this.adViews) {
            cb.release();
        }
        super.release();
        this.playbackProgressView.release();
    }

    /**
     * Always returns true, unlike the full-screen controller's onTick, and never changes
     * skippability.
     */
    public boolean onTick(long position) {
        long position2 = getAdjustedPosition(position);
        this.session.onProgress(position2);
        return true;
    }

    public class VideoAdListener extends AdEventListener {
        public VideoAdListener(AdSession session, AdItem item) {
            super(session, item);
        }

        /**
         * Sizes the child view to the session view's current width and height rather than using
         * the child's own layout params.
         */
        @Override
        public void onAdViewLoaded(TouchPoint clickType, AdContainer container) {
            super.onAdViewLoaded(clickType, container);
            RefreshTimer.this.childContainer = container;
            if (container != null && RefreshTimer.this.contentView != null) {
                container.setListener(new VideoAdListener(container, RefreshTimer.this.adItem));
                View child = RefreshTimer.this.childContainer.getView();
                View parent = RefreshTimer.this.session.getView();
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(parent.getWidth(), parent.getHeight());
                ((BannerView) RefreshTimer.this.contentView).addView(child, layoutParams);
                EventLogger.log(6000700, EventSubject.create(RefreshTimer.this.adItem));
            }
        }

        @Override
        public void onAdClicked(ClickInfo info, TouchPoint type) {
            super.onAdClicked(info, type);
            RefreshTimer.this.clickTracker.handleClick(info, type, RefreshTimer.this.getAdjustedPosition(RefreshTimer.this.timer.getElapsed()));
            if (RefreshTimer.this.adItem.listener != null) {
                RefreshTimer.this.adItem.listener.onAdClicked(RefreshTimer.this.adItem.ad);
            }
        }

        @Override
        public void onAdResumed(TouchPoint type) {
            super.onAdResumed(type);
            RefreshTimer.this.setResumed(true);
        }

        /**
         * Pauses with isChangingConfig true and reports a close action. It then logs exposure time
         * and time past the skip delay, and finally notifies the app listener.
         */
        @Override
        public void onAdDismissed(TouchPoint type) {
            super.onAdDismissed(type);
            RefreshTimer.this.setPaused(true);
            UserActionManager.getInstance().reportAction(RefreshTimer.this.adItem.getAdId(), AnalyticsActionType.USER_ACTION_TYPE_CLOSE_AD, 0L);
            EventSubject eventFactory = EventSubject.create(RefreshTimer.this.adItem);
            long exposureTime = RefreshTimer.this.getAdjustedPosition(RefreshTimer.this.timer.getElapsed());
            EventLogger.log(6000400, eventFactory, new RewardActionBuilder().setActionCount(RefreshTimer.this.adItem.getActionCount()).setExposureTime(exposureTime).setSkipCloseClickTime(exposureTime - RefreshTimer.this.adItem.getSkipDelay()));
            if (RefreshTimer.this.adItem.listener != null) {
                RefreshTimer.this.adItem.listener.onAdDismissed(RefreshTimer.this.adItem.ad);
            }
        }

        @Override
        public void onAdCompleted() {
            super.onAdCompleted();
            RefreshTimer.this.reportClose();
            EventLogger.log(6000401, EventSubject.create(RefreshTimer.this.adItem), new MuteEventBuilder().setMuted(!RefreshTimer.this.adItem.isSoundOn()));
        }
    }

    @Override
    public AdEventListener getAdListener() {
        if (this.adListener == null) {
            this.adListener = new VideoAdListener(this.session, this.adItem);
        }
        return this.adListener;
    }

    @Override
    public AdTracker chooseActiveView() {
        // Both trackers share the sbes delay, default 0. Each call rebuilds them, so earlier
        // instances are dropped from adViews.
        int delay = ConfigReader.getInt("sbes", 0, this.adItem.getAdFormat(), this.adItem);
        AdTracker nativeView = new BannerAdTracker(this.adItem, delay, this::onTick, this.completionRunnable, this.contentView);
        this.playerView = new DelayedImpressionTracker(this.adItem, delay, this::onTick, this.completionRunnable, this.contentView);
        this.adViews.clear();
        this.adViews.add(nativeView);
        this.adViews.add(this.playerView);
        return this.playerView.isAvailable() ? this.playerView : nativeView;
    }

    @Override
    public AdRequestBuilder createAdRequest() {
        // Unlike the full-screen request, no skippable flag is set here.
        AdRequestBuilder builder = super.createAdRequest().setSoundOn(this.adItem.isSoundOn()).setCloseOption(this.adItem.getCloseOption()).setFeedbackEnabled(ConfigManager.getInstance().isNegativeFeedbackSupported());
        if (this.videoPlayer != null) {
            builder.setVideoInfo(this.adItem.getVideoInfo());
        }
        return builder;
    }

    @Override
    public List getAdCallbacks() {
        AdListenerAdapter listener = new AdListenerAdapter() {
            @Override
            public void onCompleted() {
                RefreshTimer.this.state = PlaybackState.COMPLETE;
                // Tells the session playback has stopped, so later VisibilityCallback calls are
                // ignored in COMPLETE.
                RefreshTimer.this.session.applyState(new AdRequestBuilder().setPlaying(false).build());
            }

            @Override
            public void onPrepared() {
                RefreshTimer.this.state = PlaybackState.READY;
            }

            @Override
            public void onStarted() {
                // Only updates the session. state is left as is, so VisibilityCallback still
                // starts from READY.
                RefreshTimer.this.session.applyState(new AdRequestBuilder().setPlaying(true).build());
            }
        };
        List list = super.getAdCallbacks();
        list.add(listener);
        return list;
    }

    @Override
    public List getLifecycleObservers() {
        List list = new LinkedList(super.getLifecycleObservers());
        // The ViewabilityCheck is created here. adViews is empty unless chooseActiveView ran
        // earlier.
        this.playbackProgressView = new ViewabilityCheck(this.adItem, this::onTick, this.playbackControl);
        list.addAll(this.adViews);
        list.add(this.playbackProgressView);
        return list;
    }

    @Override
    public List getViewObservers() {
        List list = new LinkedList(super.getViewObservers());
        list.addAll(this.adViews);
        // Adding onTick as a tick listener feeds every base-timer tick into session progress.
        list.add((Timer.TickListener) this::onTick);
        list.add(this.playbackProgressView);
        return list;
    }

    @Override
    public void bindVisibilityListener() {
        ((BannerView) this.contentView).setVisibilityChangedListener(new AdView.VisibilityListener() {
            @Override
            public void onVisible() {
                RefreshTimer.this.timer.resume();
            }

            @Override
            public void onHidden() {
                RefreshTimer.this.timer.pause();
            }
        });
    }

    @Override
    public BannerView createView() {
        // Reuses the banner passed to the constructor instead of creating a view.
        return this.container;
    }

    public void stopPlayer() {
        // Does nothing until chooseActiveView has built the delayed tracker.
        DelayedImpressionTracker playerView = this.playerView;
        if (playerView != null) {
            playerView.trackOnAttach();
        }
    }

    public void pausePlayback() {
        this.timer.freeze();
    }

    @Override
    public View getContentView() {
        // Returns the session's view rather than contentView.
        return this.session.getView();
    }

    /**
     * Pausing works only from PLAY or READY, and playing only from READY or PAUSE. Example: before
     * onPrepared (NONE) or after completion (COMPLETE), both calls leave the player alone.
     */
    public class VisibilityCallback {
        public void pause() {
            if (RefreshTimer.this.state == PlaybackState.PLAY || RefreshTimer.this.state == PlaybackState.READY) {
                RefreshTimer.this.state = PlaybackState.PAUSE;
                RefreshTimer.this.setPaused(false);
            }
        }

        public void play() {
            if (RefreshTimer.this.state == PlaybackState.READY || RefreshTimer.this.state == PlaybackState.PAUSE) {
                RefreshTimer.this.state = PlaybackState.PLAY;
                RefreshTimer.this.setResumed(false);
            }
        }
    }

    public enum PlaybackState {
        NONE,
        READY,
        PAUSE,
        PLAY,
        COMPLETE;

        public static PlaybackState[] allStates() {
            // Returns a new array in declaration order on each call.
            return new PlaybackState[]{NONE, READY, PAUSE, PLAY, COMPLETE};
        }
    }
}
