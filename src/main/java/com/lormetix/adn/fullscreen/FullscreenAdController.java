/*
 * Runs a full-screen ad in its own activity. show records the start time and registers for
 * activity and ad lifecycle events. onBeforeCreate and onAfterCreate set up the window and content
 * view, and onResume and onPause start and hold the countdown timer. Three trackers (native,
 * resume-impression and video) share closeDelay and report progress through onTick, which turns
 * raw time into an ad position via getAdjustedPosition and makes the session skippable once the
 * skip delay passes. Dismissal, close and completion arrive through the inner
 * FullscreenAdListener, which logs through FullscreenAdCallbacks and finishes the activity on
 * close.
 */
package com.lormetix.adn.fullscreen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.lormetix.adn.click.ClickInfo;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.event.MuteEventBuilder;
import com.lormetix.adn.event.RewardActionBuilder;
import com.lormetix.adn.format.AdFormat;
import com.lormetix.adn.imaging.ActivityUtils;
import com.lormetix.adn.imaging.ViewTracker;
import com.lormetix.adn.impression.ResumeImpressionTracker;
import com.lormetix.adn.interaction.TouchPoint;
import com.lormetix.adn.lifecycle.AdLifecycleRegistry;
import com.lormetix.adn.lifecycle.LifecycleListener;
import com.lormetix.adn.listener.AdListenerAdapter;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.nativead.NativeAdTracker;
import com.lormetix.adn.prefs.Timer;
import com.lormetix.adn.report.ReportStateListener;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.tracker.AdTracker;
import com.lormetix.adn.tracking.ClickReturnTracker;
import com.lormetix.adn.video.VideoTimingListener;
import com.lormetix.adn.video.AdSkipButton;
import com.lormetix.adn.video.VideoAdTracker;
import com.lormetix.adn.web.AdWebView;

import java.util.LinkedList;
import java.util.List;

public class FullscreenAdController extends BaseAdController implements LifecycleListener {
    /**
     * Hosting activity, stored in onBeforeCreate. The lifecycle callbacks compare against it and
     * ignore every other activity.
     */
    public Activity activity;
    /**
     * Application the callbacks are registered with. It is null when nothing is registered, so a
     * repeated unregisterLifecycleCallbacks does nothing.
     */
    public Application activity_application;
    /**
     * Observes every activity in the app but acts only on this.activity. Each early step from
     * post-create to pre-resume passes its own code to reportFinish.
     */
    public final Application.ActivityLifecycleCallbacks activityCallbacks;
    /**
     * Read from the odccee config for this item's ad format, with default 0. It is passed to all
     * three trackers and attached to the close log events.
     */
    public final int closeDelay;
    /**
     * Last adjusted position computed by onTick, read through getCurrentTime.
     */
    public long currentTime;
    /**
     * Keeps reportFinish from logging more than once.
     */
    public boolean finishedOnce;
    /**
     * Offset between timer time and the final player position after video completion. It holds -1
     * until getAdjustedPosition first needs it.
     */
    public long lastPosition;
    public final NativeAdTracker nativeView;
    /**
     * Makes the first-resume log and the web tracker's onResume happen only on the first onResume.
     */
    public boolean resumedOnce;
    /**
     * True while skipping is still held back. createAdRequest sets it from the skip delay, and
     * onTick clears it once the delay is reached.
     */
    public boolean showStartAd;
    public long startTime;
    /**
     * Built from the expoItv config (default 500). It is started on resume, paused on pause and
     * handed to the video tracker in initialize.
     */
    public final Timer countdown;
    public final ResumeImpressionTracker webView;
    public final VideoAdTracker videoView;

    @Override
    public void setup() {
    }

    public FullscreenAdController(AdItem item) {
        super(item);
        this.showStartAd = true;
        this.lastPosition = -1L;
        this.currentTime = 0L;
        this.resumedOnce = false;
        this.finishedOnce = false;
        this.activityCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                if (activity == FullscreenAdController.this.activity) {
                    FullscreenAdController.this.reportFinish(1);
                }
            }

            @Override
            public void onActivityPreStarted(Activity activity) {
                if (activity == FullscreenAdController.this.activity) {
                    FullscreenAdController.this.reportFinish(2);
                }
            }

            @Override
            public void onActivityPostStarted(Activity activity) {
                if (activity == FullscreenAdController.this.activity) {
                    FullscreenAdController.this.reportFinish(4);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (activity == FullscreenAdController.this.activity) {
                    FullscreenAdController.this.reportFinish(3);
                }
            }

            @Override
            public void onActivityPreResumed(Activity activity) {
                if (activity == FullscreenAdController.this.activity) {
                    FullscreenAdController.this.reportFinish(5);
                }
            }
        };
        this.countdown = new Timer(ConfigReader.getInt("expoItv", 500, item.getAdFormat(), item));
        this.closeDelay = ConfigReader.getInt("odccee", 0, this.adItem.getAdFormat(), this.adItem);
        // All three trackers get onTick as their progress callback, so each one feeds the same
        // session progress.
        this.nativeView = new NativeAdTracker(this.adItem, this.closeDelay, this::onTick);
        this.webView = new ResumeImpressionTracker(this.adItem, this.closeDelay, this::onTick);
        this.videoView = new VideoAdTracker(this.adItem, this.closeDelay, this::onTick);
    }

    /**
     * Ends the session, then dismisses the loaded child container unless it is already dismissed.
     * It runs on ad completion or error, and in the interstitial subclass also on dismissal.
     */
    public void onCountdownFinished() {
        this.session.finish();
        if (this.childContainer != null && !this.childContainer.isDismissed()) {
            this.childContainer.dismiss();
        }
    }

    /**
     * Clearing activity_application after unregistering makes a second call a no-op.
     */
    public final void unregisterLifecycleCallbacks() {
        if (this.activity_application != null) {
            this.activity_application.unregisterActivityLifecycleCallbacks(this.activityCallbacks);
            this.activity_application = null;
        }
    }

    /**
     * Registers only when the app context is an Application. Otherwise activity_application stays
     * null and the early-finish checks never fire.
     */
    public final void registerLifecycleCallbacks() {
        Context context = AppContextHolder.getInstance().getContext();
        if (context instanceof Application) {
            this.activity_application = (Application) context;
            this.activity_application.registerActivityLifecycleCallbacks(this.activityCallbacks);
        }
    }

    /**
     * Must run before the ad activity is created, or the early lifecycle callbacks miss it.
     * startTime feeds the first-resume latency log.
     */
    public void show(Context context) {
        this.startTime = SystemClock.elapsedRealtime();
        registerLifecycleCallbacks();
        AdLifecycleRegistry.register(context, this);
    }

    /**
     * Notifies the app listener of the dismissal first, then stops the countdown and all three
     * trackers, and only then runs the base release.
     */
    @Override
    public void release() {
        this.destroyed = true;
        if (this.adItem.listener != null) {
            this.adItem.listener.onAdDismissed(this.adItem.ad);
        }
        this.countdown.stop();
        this.nativeView.release();
        this.webView.release();
        this.videoView.release();
        super.release();
    }

    /**
     * Always returns false. Example: with a skip delay of 5000 and ticks adjusted to 4500 and then
     * 5000, the session turns skippable on the 5000 tick and is not updated again.
     */
    public boolean onTick(long position) {
        long position2 = getAdjustedPosition(position);
        this.currentTime = position2;
        if (this.showStartAd && this.adItem.getSkipDelay() <= position2) {
            this.session.applyState(new AdRequestBuilder().setSkippable(true).build());
            this.showStartAd = false;
        }
        this.session.onProgress(position2);
        return false;
    }

    @Override
    public AdEventListener getAdListener() {
        return new FullscreenAdListener(this.session, this.adItem);
    }

    /**
     * Prefers native, then web, then video. It falls back to the native tracker, so the result is
     * never null.
     */
    @Override
    public AdTracker chooseActiveView() {
        if (this.nativeView.isReady()) {
            return this.nativeView;
        }
        if (this.webView.isAvailable()) {
            return this.webView;
        }
        if (this.videoView.isAvailable()) {
            return this.videoView;
        }
        return this.nativeView;
    }

    /**
     * Recomputes showStartAd. A positive skip delay starts the ad unskippable and leaves onTick to
     * enable skipping, while a delay of 0 makes it skippable at once. Video info is added only
     * when a player exists.
     */
    @Override
    public AdRequestBuilder createAdRequest() {
        this.showStartAd = this.adItem.getSkipDelay() > 0;
        AdRequestBuilder builder = super.createAdRequest().setSoundOn(this.adItem.isSoundOn()).setSkippable(!this.showStartAd).setCloseOption(this.adItem.getCloseOption()).setFeedbackEnabled(ConfigManager.getInstance().isNegativeFeedbackSupported());
        if (this.videoPlayer != null) {
            builder.setVideoInfo(this.adItem.getVideoInfo());
        }
        return builder;
    }

    @Override
    public List getAdCallbacks() {
        // Ends the session and dismisses the child container on completion or on any error.
        AdListenerAdapter listener = new AdListenerAdapter() {
            @Override
            public void onCompleted() {
                FullscreenAdController.this.onCountdownFinished();
            }

            @Override
            public void onError(int error, Exception cause) {
                FullscreenAdController.this.onCountdownFinished();
            }
        };
        List list = super.getAdCallbacks();
        list.add(listener);
        VideoTimingListener listener1 = this.videoView.getTimingListener();
        // The timing listener is added only when the video view supplies one.
        if (listener1 != null) {
            list.add(listener1);
        }
        return list;
    }

    @Override
    public List getLifecycleObservers() {
        // Appends the trackers to a new LinkedList built from the base list, leaving the base list
        // untouched. The video tracker contributes all of its observers.
        List list = new LinkedList(super.getLifecycleObservers());
        list.add(this.nativeView);
        list.add(this.webView);
        list.addAll(this.videoView.getObservers());
        return list;
    }

    @Override
    public List getViewObservers() {
        // Only the native tracker observes the view here; the interstitial subclass also adds
        // onTick.
        List list = new LinkedList(super.getViewObservers());
        list.add(this.nativeView);
        return list;
    }

    /**
     * Immersive mode is set before the checks. If prepareActivity rejects the activity, no content
     * is set and the ad is not added to ClickReturnTracker.
     */
    @Override
    public void onAfterCreate(Bundle savedInstanceState) {
        ActivityUtils.setImmersive(this.activity, true);
        if (!prepareActivity(this.activity, isValidForDisplay())) {
            return;
        }
        // The -1 width and height make the content view fill the activity.
        this.activity.setContentView(this.contentView, new FrameLayout.LayoutParams(-1, -1));
        ClickReturnTracker.addAd(EventSubject.create(this.adItem));
    }

    /**
     * Runs before content is set, because Android requires window features to be requested before
     * setContentView. The window background is painted black and fixed flags are applied.
     */
    @Override
    public void onBeforeCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        activity.requestWindowFeature(1);
        Window window = this.activity.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(-16777216));
            window.setFlags(16778368, 16778368);
        }
    }

    /**
     * Unregisters first so no lifecycle callback reaches a destroyed controller. If release has
     * not run, a close event with the extra value 1 is logged and release runs. The content view's
     * tracking is released in every case.
     */
    @Override
    public void onDestroy() {
        unregisterLifecycleCallbacks();
        if (!isDestroyed()) {
            EventLogger.logCodes(6001300, EventSubject.create(this.adItem), Integer.valueOf(this.closeDelay), Integer.valueOf(1));
            release();
        }
        ViewTracker.release(this.contentView);
    }

    /**
     * Pauses with isChangingConfig false, then holds the countdown until the next resume.
     */
    @Override
    public void onPause() {
        setPaused(false);
        this.countdown.pause();
    }

    /**
     * Only the first resume logs the time since show and triggers the web tracker's resume hook.
     * Every resume restarts the countdown.
     */
    @Override
    public void onResume() {
        long time = SystemClock.elapsedRealtime();
        setResumed(false);
        if (!this.resumedOnce) {
            this.resumedOnce = true;
            EventLogger.log(6000102, EventSubject.create(this.adItem), Integer.valueOf((int) (SystemClock.elapsedRealtime() - this.startTime)), Integer.valueOf((int) (SystemClock.elapsedRealtime() - time)));
            this.webView.onResume();
        }
        this.countdown.start();
    }

    /**
     * Builds a new WebPageLoadTracker on each call and keeps it in pageLoadTracker, which
     * getAdjustedPosition reads for web ads. The skip button is added only when the video tracker
     * supplies one.
     */
    @Override
    public List getTrackers() {
        List list = new LinkedList();
        this.pageLoadTracker = new WebPageLoadTracker(this.session);
        list.add(this.pageLoadTracker);
        list.add(new AdWebView(this.adItem));
        AdSkipButton callbacks = this.videoView.getSkipButton();
        if (callbacks != null) {
            list.add(callbacks);
        }
        return list;
    }

    /**
     * The video tracker must receive the shared countdown before prepare runs.
     */
    @Override
    public void initialize() {
        this.videoView.setTimer(this.countdown);
        this.videoView.prepare();
    }

    @Override
    public void setResumed(boolean isChangingConfig) {
        super.setResumed(isChangingConfig);
    }

    @Override
    public void setPaused(boolean isChangingConfig) {
        super.setPaused(isChangingConfig);
    }

    /**
     * Finishes the activity only if it exists and is not already finishing, and releases either
     * way.
     */
    public void finishActivity() {
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.finish();
        }
        release();
    }

    /**
     * Logging hooks the ad listener calls on close, view load, completion and dismissal.
     */
    public class FullscreenAdCallbacks implements ReportStateListener {
        @Override
        public void onClosed() {
            // With at least one action and no time left on the active tracker, the close event
            // carries an extra value 2. Otherwise only closeDelay is attached.
            if (FullscreenAdController.this.adItem.getActionCount() > 0 && FullscreenAdController.this.chooseActiveView().getRemainingTime() <= 0L) {
                EventLogger.logCodes(6001300, EventSubject.create(FullscreenAdController.this.adItem), Integer.valueOf(FullscreenAdController.this.closeDelay), Integer.valueOf(2));
            } else {
                EventLogger.logCodes(6001300, EventSubject.create(FullscreenAdController.this.adItem), Integer.valueOf(FullscreenAdController.this.closeDelay));
            }
        }

        @Override
        public void onViewLoaded() {
            EventLogger.log(6000700, EventSubject.create(FullscreenAdController.this.adItem));
        }

        @Override
        public void onCompleted() {
            EventLogger.log(6000401, EventSubject.create(FullscreenAdController.this.adItem), new MuteEventBuilder().setMuted(!FullscreenAdController.this.adItem.isSoundOn()));
        }

        @Override
        public void onEvent(RewardActionBuilder evt) {
            EventSubject eventFactory = EventSubject.create(FullscreenAdController.this.adItem);
            // Exposure comes from the base timer, adjusted as in onTick. Example: an exposure of
            // 7000 with a skip delay of 5000 records a skip-close click time of 2000.
            long exposureTime = FullscreenAdController.this.getAdjustedPosition(FullscreenAdController.this.timer.getElapsed());
            evt.setActionCount(FullscreenAdController.this.adItem.getActionCount()).setExposureTime(exposureTime).setSkipCloseClickTime(exposureTime - FullscreenAdController.this.adItem.getSkipDelay());
            EventLogger.log(6000400, eventFactory, evt);
        }
    }

    /**
     * Ad event listener that adds this controller's click tracking, pause, resume and activity
     * handling to the base behaviour.
     */
    public class FullscreenAdListener extends AdEventListener {
        public final ReportStateListener callbacks;

        public FullscreenAdListener(AdSession s, AdItem item) {
            // The default callbacks are a new FullscreenAdCallbacks bound to this controller.
            this(s, item, new FullscreenAdCallbacks());
        }

        public FullscreenAdListener(AdSession session, AdItem item, ReportStateListener callbacks) {
            super(session, item);
            this.callbacks = callbacks;
        }

        @Override
        public void onAdClicked(ClickInfo info, TouchPoint type) {
            super.onAdClicked(info, type);
            // The click is recorded at the adjusted position, and the app listener is told only if
            // one is set.
            FullscreenAdController.this.clickTracker.handleClick(info, type, FullscreenAdController.this.getAdjustedPosition(FullscreenAdController.this.timer.getElapsed()));
            if (FullscreenAdController.this.adItem.listener != null) {
                FullscreenAdController.this.adItem.listener.onAdClicked(FullscreenAdController.this.adItem.ad);
            }
        }

        @Override
        public void onAdDismissed(TouchPoint type) {
            // Pauses with isChangingConfig true, then logs the dismissal through onEvent with a
            // fresh builder.
            super.onAdDismissed(type);
            FullscreenAdController.this.setPaused(true);
            this.callbacks.onEvent(new RewardActionBuilder());
        }

        @Override
        public void onAdClosed(TouchPoint type) {
            // Logs the close before finishActivity, because finishing also releases the
            // controller.
            super.onAdClosed(type);
            this.callbacks.onClosed();
            FullscreenAdController.this.finishActivity();
        }

        @Override
        public void onAdResumed(TouchPoint type) {
            super.onAdResumed(type);
            FullscreenAdController.this.setResumed(true);
        }

        /**
         * Reports the close to the controller before logging completion with the mute state.
         */
        @Override
        public void onAdCompleted() {
            super.onAdCompleted();
            FullscreenAdController.this.reportClose();
            this.callbacks.onCompleted();
        }

        @Override
        public void onAdViewLoaded(TouchPoint clickType, AdContainer container) {
            // Stores the container even when it is null. Only a non-null container with an
            // existing content view is wired up: it gets its own listener, and its view is added
            // to the black background view with its own layout params.
            super.onAdViewLoaded(clickType, container);
            FullscreenAdController.this.childContainer = container;
            if (container != null && FullscreenAdController.this.contentView != null) {
                container.setListener(new FullscreenAdListener(container, FullscreenAdController.this.adItem));
                View child = FullscreenAdController.this.childContainer.getView();
                ((BlackBackgroundView) FullscreenAdController.this.contentView).addView(child, child.getLayoutParams());
                this.callbacks.onViewLoaded();
            }
        }
    }

    // Reports, once, that the ad activity is already finishing during one of its early lifecycle steps.
    public final void reportFinish(int pos) {
        // Logs only while the activity is already finishing. pos is the step code from
        // activityCallbacks: 1 post-created, 2 pre-started, 3 started, 4 post-started, 5
        // pre-resumed.
        if (this.activity.isFinishing() && !this.finishedOnce) {
            this.finishedOnce = true;
            EventLogger.logCodes(6000104, EventSubject.create(this.adItem), Integer.valueOf(pos));
        }
    }

    @Override
    public BlackBackgroundView createView() {
        return new BlackBackgroundView(this.activity);
    }

    /**
     * Maps the device to 2 in landscape and 1 otherwise. The ad is accepted when the format
     * orientation matches, or when it is 0 and strictFormat is off. A null format always fails;
     * for example, a landscape device with orientation 1 is rejected.
     */
    public final boolean isValidForDisplay() {
        AdFormat format = this.adItem.getFormat();
        int currentMode = AppContextHolder.getInstance().getDeviceInfo().isLandscape() ? 2 : 1;
        return format != null && (currentMode == format.getOrientation() || (!DisplayFlags.strictFormat && format.getOrientation() == 0));
    }

    public long getCurrentTime() {
        return this.currentTime;
    }

    @Override
    public long getAdjustedPosition(long currentTime) {
        if (this.adItem.isVideo()) {
            if (this.videoPlayer != null) {
                int position = this.videoPlayer.getCurrentPosition();
                if (!this.session.isVideoCompleted()) {
                    return position;
                }
                // After the video has ended, keep counting from the last known player position.
                if (this.lastPosition < 0) {
                    // Example: timer at 31000 with the player stopped at 30000 gives lastPosition
                    // 1000, so a later tick at 32000 returns 31000.
                    this.lastPosition = currentTime - position;
                }
                return currentTime - this.lastPosition;
            }
        } else if (!this.adItem.isPreloaded() && this.adItem.isWebAd() && this.pageLoadTracker != null) {
            return this.pageLoadTracker.getDelay(currentTime);
        }
        return currentTime;
    }
}
