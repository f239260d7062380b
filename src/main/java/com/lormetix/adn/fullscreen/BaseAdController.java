package com.lormetix.adn.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.controller.AdController;
import com.lormetix.adn.imaging.ViewTracker;
import com.lormetix.adn.listener.AdListenerAdapter;
import com.lormetix.adn.listener.PlayerCallback;
import com.lormetix.adn.playback.VideoAdPlayer;
import com.lormetix.adn.prefs.Timer;
import com.lormetix.adn.tracking.ClickController;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one ad: {@link #start} builds its view (createView), its session (the creative and its
 * controls, with the state createAdRequest gives and the listener getAdListener gives), its video
 * player when the ad has a video (whose events go to getAdCallbacks), puts the lifecycle
 * observers on the attach state of the content view and the view observers on the ad's timer.
 * The timer counts the time the ad is shown: paused and resumed with it (and its video, until the
 * video has ended), and for a banner with its visibility; restart counts again from zero.
 */
public abstract class BaseAdController extends AdController {
    public final AdItem adItem;
    public final Timer timer = new Timer();
    /**
     * Null until start(); setPaused and setResumed read it once a video player exists.
     */
    public AdSession session;
    public AdContainer childContainer;
    public View contentView;
    public boolean destroyed;
    public ClickController clickTracker;
    public WebPageLoadTracker pageLoadTracker;

    public BaseAdController(AdItem adItem) {
        this.adItem = adItem;
    }

    public abstract AdEventListener getAdListener();

    public abstract com.lormetix.adn.tracker.AdTracker chooseActiveView();

    public abstract View createView();

    public void setup() {
    }

    public void initialize() {
    }

    public void bindVisibilityListener() {
    }

    public AdRequestBuilder createAdRequest() {
        return new AdRequestBuilder();
    }

    /**
     * The video's listeners; the first tells the session when the video has ended.
     */
    public List getAdCallbacks() {
        List list = new ArrayList();
        list.add(new AdListenerAdapter() {
            @Override
            public void onCompleted() {
                if (session != null) {
                    session.onVideoCompleted();
                }
            }
        });
        return list;
    }

    public List getLifecycleObservers() {
        return new ArrayList();
    }

    public List getViewObservers() {
        return new ArrayList();
    }

    public List getTrackers() {
        return new ArrayList();
    }

    public long getAdjustedPosition(long position) {
        return position;
    }

    public View getContentView() {
        return contentView;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Builds the ad in the given context; with resume its time starts at once.
     */
    public void start(Context context, boolean resume) {
        // The content view must exist before the session view is added to it and before the click
        // tracker binds to it.
        contentView = createView();
        session = new AdSession(context, adItem);
        // The listener is set before applyState and addTrackers, so it is in place before the
        // session can report anything.
        session.setListener(getAdListener());
        session.applyState(createAdRequest().build());
        session.addTrackers(getTrackers());
        if (contentView instanceof AdView) {
            // A click tracker is made only for an AdView content view; other views get none.
            clickTracker = new ClickController(adItem, (AdView) contentView);
        }
        ((ViewGroup) contentView).addView(session.getView());
        if (adItem.isVideo()) {
            // The callbacks are passed here, so the session hears the video's end only through
            // getAdCallbacks.
            new CallbackVideoPlayer(context, this, adItem.getVideoUrl(), getAdCallbacks());
            if (videoPlayer != null) {
                session.showVideo(videoPlayer);
            }
        }
        initialize();
        bindVisibilityListener();
        chooseActiveView();
        // Only View.OnAttachStateChangeListener entries are used; other objects in the list are
        // ignored.
        for (Object observer : getLifecycleObservers()) {
            if (observer instanceof View.OnAttachStateChangeListener) {
                ViewTracker.track(getContentView(), (View.OnAttachStateChangeListener) observer);
            }
        }
        setup();
        // Observers go on the timer after setup() has run. With resume false the timer waits for a
        // later setResumed.
        schedule();
        if (resume) {
            timer.start();
        }
    }

    /**
     * Shows the ad in its Activity when it can be shown there; else the app hears that it could
     * not, and the Activity closes.
     */
    public boolean prepareActivity(Activity activity, boolean valid) {
        if (!valid) {
            if (adItem.listener != null) {
                // Error 4001 goes only to an item listener that is set. The Activity closes either
                // way.
                adItem.listener.onAdShowFailed(adItem.ad, new LormeTixAdError(4001, "ad does not fit the screen orientation"));
            }
            activity.finish();
            return false;
        }
        // resume is false: the Activity's own resume starts the ad's time.
        start(activity, false);
        return true;
    }

    /**
     * Puts the view observers that follow time on the ad's timer.
     */
    public void schedule() {
        for (Object observer : getViewObservers()) {
            // Only Timer.TimerListener entries are added; anything else is skipped.
            if (observer instanceof Timer.TimerListener) {
                timer.addListener((Timer.TimerListener) observer);
            }
        }
    }

    public void restart() {
        // Reset before start, so the count begins again from zero.
        timer.reset();
        timer.start();
    }

    public void cancel() {
        release();
    }

    public void setPaused(boolean internal) {
        timer.pause();
        // After the video has ended it is left alone, so the end card stays on screen.
        if (videoPlayer != null && !session.isVideoCompleted()) {
            if (internal) {
                // Internal pauses come from lifecycle changes and keep the player's own state.
                // They must pair with resumeInternal.
                videoPlayer.pauseInternal();
            } else {
                videoPlayer.pause();
            }
        }
    }

    public void setResumed(boolean internal) {
        timer.resume();
        if (videoPlayer != null && !session.isVideoCompleted()) {
            if (internal) {
                videoPlayer.resumeInternal();
            } else {
                videoPlayer.play();
            }
        }
    }

    /**
     * The ad has shown to its end: it may now be closed.
     */
    public void reportClose() {
        if (session != null) {
            session.finish();
        }
    }

    public void release() {
        // Marked destroyed first; the listeners are then cleared, so observers get no ticks after
        // release.
        destroyed = true;
        timer.stop();
        timer.listeners.clear();
        if (session != null) {
            // Attach tracking is released only if start() got as far as building a session.
            ViewTracker.release(getContentView());
            removeFromParent(session.getView());
        }
        if (childContainer != null) {
            removeFromParent(childContainer.getView());
        }
        if (videoPlayer instanceof VideoAdPlayer) {
            ((VideoAdPlayer) videoPlayer).release();
        }
        if (clickTracker != null) {
            clickTracker.destroy();
        }
    }

    public static void removeFromParent(View view) {
        // Does nothing for a view that has no parent, so it can run twice.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The video view, whose player events also go to the controller's callbacks.
     */
    public static class CallbackVideoPlayer extends VideoAdPlayer {
        /**
         * Null while the super constructor runs; callbacks() treats that as empty.
         */
        public List<PlayerCallback> callbacks;
        public boolean preparing;

        /**
         * The player may start preparing while the view is built, before the callbacks are here;
         * they hear of it then.
         */
        public CallbackVideoPlayer(Context context, AdController controller, String url, List<PlayerCallback> callbacks) {
            super(context, controller, url);
            this.callbacks = callbacks;
            // The player may start preparing inside super(), when callbacks was still null and
            // nothing heard it. This replays it once the list is set. preparing has no
            // initializer, so the flag survives super().
            if (preparing) {
                for (PlayerCallback callback : callbacks()) {
                    callback.onPreparing();
                }
            }
        }

        public final List<PlayerCallback> callbacks() {
            return callbacks == null ? new ArrayList<>() : callbacks;
        }

        @Override
        public void onPreparing() {
            super.onPreparing();
            // Set before notifying, so the constructor's replay can see it.
            preparing = true;
            for (PlayerCallback callback : callbacks()) {
                callback.onPreparing();
            }
        }

        @Override
        public void onPrepared(int width, int height) {
            super.onPrepared(width, height);
            for (PlayerCallback callback : callbacks()) {
                callback.onPrepared(width, height);
            }
        }

        @Override
        public void onStarted() {
            super.onStarted();
            for (PlayerCallback callback : callbacks()) {
                callback.onStarted();
            }
        }

        @Override
        public void onBufferingStart() {
            super.onBufferingStart();
            for (PlayerCallback callback : callbacks()) {
                callback.onBufferingStart();
            }
        }

        @Override
        public void onBufferingEnd() {
            super.onBufferingEnd();
            for (PlayerCallback callback : callbacks()) {
                callback.onBufferingEnd();
            }
        }

        @Override
        public void onCompletion() {
            super.onCompletion();
            for (PlayerCallback callback : callbacks()) {
                callback.onCompletion();
            }
        }

        @Override
        public void onError(int code, Exception e) {
            super.onError(code, e);
            for (PlayerCallback callback : callbacks()) {
                callback.onError(code, e);
            }
        }
    }
}
