package com.lormetix.adn.fullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.cache.FileStreamSource;
import com.lormetix.adn.cache.NetworkStreamSource;
import com.lormetix.adn.click.ClickInfo;
import com.lormetix.adn.imaging.BitmapLoader;
import com.lormetix.adn.imaging.FileUtils;
import com.lormetix.adn.imaging.TaskExecutor;
import com.lormetix.adn.interaction.TouchPoint;
import com.lormetix.adn.prefs.DebugLog;
import com.lormetix.adn.threading.BackgroundExecutor;
import com.lormetix.adn.video.AdSkipButton;
import com.lormetix.adn.web.AdWebView;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One showing of an ad: its view (the creative, a countdown, a skip and a close control) and the
 * state it is in. A tap on the creative is a click; the skip control shows once the ad is
 * skippable and dismisses it; the close control shows once the ad is finished. The ad is
 * completed when its display time (display_seconds) has run or its video has ended; the end of a
 * video loads the ad's image as an end card.
 */
public class AdSession implements PageLoadListener {
    /**
     * Shared by every session, so loads of one URL running at the same time share one download.
     */
    public static final ConcurrentHashMap IMAGE_LOADS = new ConcurrentHashMap();
    public final Context context;
    public final AdItem item;
    public final FrameLayout view;
    public final ImageView image;
    public final AdSkipButton countdown;
    public final AdSkipButton skipButton;
    public final AdSkipButton closeButton;
    public final JSONObject state = new JSONObject();
    /**
     * Long multiply, so a large display_seconds cannot overflow int. 0 or less means the ad has no
     * display time: the countdown stays hidden and onProgress does nothing.
     */
    public final long duration;
    public AdEventListener listener;
    /**
     * Null until the image has been touched. The listeners get whatever was last recorded, so it
     * may be null.
     */
    public TouchPoint lastTouch;
    public boolean completed;
    public boolean videoCompleted;
    public boolean finished;

    public AdSession(Context context, AdItem item) {
        this.context = context;
        this.item = item;
        // Computed once; display_seconds changes after construction are not seen.
        this.duration = item.getDisplaySeconds() * 1000L;
        view = new FrameLayout(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The order of addView sets the z-order: image at index 0, then the countdown, skip and
        // close controls above it.
        countdown = control(new AdSkipButton(context, ""), Gravity.TOP | Gravity.START);
        skipButton = control(new AdSkipButton(context), Gravity.TOP | Gravity.END);
        closeButton = control(new AdSkipButton(context, "Close"), Gravity.TOP | Gravity.END);
        countdown.setVisibility(duration > 0 ? View.VISIBLE : View.GONE);
        skipButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        image.setOnTouchListener((v, event) -> {
            // Returning false lets the click still fire; the up event of the tap is the touch the
            // click report carries.
            lastTouch = new TouchPoint(event.getX(), event.getY(), event.getActionMasked());
            return false;
        });
        image.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(new ClickInfo(item), lastTouch);
            }
        });
        skipButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdDismissed(lastTouch);
            }
            // The skip control also ends the ad's display: skip and countdown hide, and close
            // shows.
            finish();
        });
        closeButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClosed(lastTouch);
            }
        });
        // Loads asynchronously; the view can be shown before the image arrives.
        loadImage(item.getImageUrl());
    }

    public final AdSkipButton control(AdSkipButton control, int gravity) {
        view.addView(control, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return control;
    }

    public View getView() {
        return view;
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Takes on the values of a built AdRequestBuilder; a skippable, unfinished ad shows its skip
     * control.
     */
    public void applyState(JSONObject values) {
        // Merges into state: existing keys are overwritten and keys not given stay. A value that
        // cannot be put is dropped silently.
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                state.put(key, values.get(key));
            } catch (Exception ignored) {
            }
        }
        // Read from the merged state on every call. Once finished, skip never shows again, even if
        // skippable is set.
        skipButton.setVisibility(state.optBoolean("skippable") && !finished ? View.VISIBLE : View.GONE);
    }

    /**
     * The ad's position in ms: the countdown shows the seconds left of its display time, and the
     * ad completes when none are left.
     */
    public void onProgress(long position) {
        // After completion the countdown is hidden and left unchanged.
        if (duration <= 0 || completed) {
            return;
        }
        // Rounds the ms left up to whole seconds: duration 5000 at position 1200 leaves 3800 ms,
        // shown as 4. A position past the end shows 0.
        countdown.setText(String.valueOf((Math.max(0, duration - position) + 999) / 1000));
        if (position >= duration) {
            complete();
        }
    }

    public final void complete() {
        // Guard: onAdCompleted reaches the listener at most once, whether display time or video
        // end comes first.
        if (completed) {
            return;
        }
        completed = true;
        countdown.setVisibility(View.GONE);
        if (listener != null) {
            listener.onAdCompleted();
        }
    }

    /**
     * The ad has shown what it must: skip gives way to the close control.
     */
    @Override
    public void finish() {
        // Has no guard and may run more than once (skip control, reportClose, a failed page load);
        // it only sets visibilities.
        finished = true;
        countdown.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
    }

    public boolean isVideoCompleted() {
        return videoCompleted;
    }

    /**
     * Puts the ad's video over its image, under the controls.
     */
    public void showVideo(View video) {
        // Index 1 puts the video just above the image and below everything added later, the
        // controls included.
        view.addView(video, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The video has ended: it completes the ad and, when the ad has an image, loads it as an end
     * card.
     */
    public void onVideoCompleted() {
        videoCompleted = true;
        // The end card is offered before complete(), so the listener hears onAdViewLoaded before
        // onAdCompleted. Without an image URL only completion is reported.
        if (!TextUtils.isEmpty(item.getImageUrl()) && listener != null) {
            listener.onAdViewLoaded(lastTouch, new AdContainer(context, item));
        }
        complete();
    }

    /**
     * Places the parts a controller hands over: a web ad shows its AdWebView (with the page
     * client given), other views go over the creative.
     */
    public void addTrackers(List trackers) {
        // If the list holds several WebViewClients, the last one wins. It is found before the
        // AdWebView is placed.
        WebViewClient client = null;
        for (Object tracker : trackers) {
            if (tracker instanceof WebViewClient) {
                client = (WebViewClient) tracker;
            }
        }
        for (Object tracker : trackers) {
            // Checked before the general View case, so an AdWebView never becomes an overlay. For
            // a non-web ad it is not added at all.
            if (tracker instanceof AdWebView) {
                if (item.isWebAd()) {
                    if (client != null) {
                        ((AdWebView) tracker).setWebViewClient(client);
                    }
                    view.addView((View) tracker, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else if (tracker instanceof View) {
                // Other views are added last, at bottom-end, so they draw above the creative and
                // the controls.
                view.addView((View) tracker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
            }
        }
    }

    @Override
    public void reportStatus(String status) {
        DebugLog.log("ad page status " + status + " " + item.getAdId());
    }

    @Override
    public void reportUrl(String url) {
        DebugLog.log("ad page url " + url + " " + item.getAdId());
    }

    @Override
    public void reportErrorCode(int code) {
        DebugLog.log("ad page error " + code + " " + item.getAdId());
    }

    /**
     * Fetches the image off the main thread into the SDK's cache (once; loads of one URL at the
     * same time share the download), decodes it from there sized to the view, and shows it.
     */
    public final void loadImage(String url) {
        // Null or empty URL: no load, and the image stays blank.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        TaskExecutor.executor.execute(() -> {
            try {
                FileStreamSource files = new FileStreamSource(FileUtils.getCacheDir());
                // The network stream is only opened and closed here. The file is then looked up
                // again, and if it is still missing nothing is shown.
                if (files.findFile(url) == null) {
                    InputStream in = new NetworkStreamSource(files, IMAGE_LOADS).open(url);
                    if (in != null) {
                        in.close();
                    }
                }
                File file = files.findFile(url);
                // Decoded with the ImageView given, per the method doc sized to it; a failed
                // decode leaves the image blank.
                Bitmap bitmap = file == null ? null : BitmapLoader.decodeFile(file, image);
                if (bitmap != null) {
                    // Runs on the executor thread, so the bitmap is posted instead of set here.
                    BackgroundExecutor.post(() -> image.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                // Any failure is only logged; the session goes on without an image.
                DebugLog.log("ad image failed " + url + " " + e);
            }
        });
    }
}
