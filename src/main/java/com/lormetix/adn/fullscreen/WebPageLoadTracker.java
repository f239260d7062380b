/*
 * Web view client that follows the main page load and reports URLs, status strings and error codes
 * to a PageLoadListener. firstLoad, mainFrameLoading and failed record how far loading got.
 * getDelay and getElapsed turn a caller's clock into time since loading ended, returning 0 while
 * loading still counts as in progress. An error during the first load calls the listener's finish
 * only once, because failed is set right after.
 */
package com.lormetix.adn.fullscreen;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lormetix.adn.web.AdWebViewClient;

public class WebPageLoadTracker extends AdWebViewClient {
    public final PageLoadListener tracker;
    /**
     * Holds -1 until getDelay or getElapsed first runs after loading. Both share it, so whichever
     * runs first fixes the start.
     */
    public long loadStartTime = -1;
    public boolean firstLoad = true;
    public boolean mainFrameLoading = true;
    public boolean failed = false;

    public WebPageLoadTracker(PageLoadListener cb) {
        this.tracker = cb;
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        super.onPageStarted(url, favicon);
    }

    /**
     * Returns 0 until the first load ends. Example: a first call at 4000 after loading sets the
     * start to 4000, and a call at 6500 returns 2500.
     */
    public long getDelay(long currentPosition) {
        if (this.firstLoad) {
            return 0;
        }
        if (this.loadStartTime < 0) {
            this.loadStartTime = currentPosition;
        }
        return currentPosition - this.loadStartTime;
    }

    @Override
    public void onPageFinished(String url) {
        super.onPageFinished(url);
        this.firstLoad = false;
        this.mainFrameLoading = false;
        if (this.tracker != null) {
            this.tracker.reportStatus("0");
        }
    }

    @Override
    public void onUrlChanged(String url) {
        super.onUrlChanged(url);
        this.firstLoad = false;
        this.mainFrameLoading = false;
        if (this.tracker != null) {
            this.tracker.reportUrl(url);
        }
    }

    @Override
    public void onLoadComplete() {
        super.onLoadComplete();
        if (!this.failed) {
            this.firstLoad = false;
            if (this.tracker != null) {
                this.tracker.reportStatus("f0");
            }
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        super.onReceivedError(errorCode, description, failingUrl);
        if (this.tracker != null) {
            this.tracker.reportErrorCode(errorCode);
            if (!this.failed && this.firstLoad) {
                this.tracker.finish();
            }
        }
        this.mainFrameLoading = false;
        this.failed = true;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (this.tracker != null) {
                this.tracker.reportErrorCode(errorResponse.getStatusCode());
                if (!this.failed && this.firstLoad) {
                    this.tracker.finish();
                }
            }
            this.mainFrameLoading = false;
            this.failed = true;
        }
    }

    @Override
    public void onLoadUrl(String url) {
        super.onLoadUrl(url);
        if (this.tracker != null) {
            this.tracker.reportUrl(url);
        }
    }

    /**
     * Unlike getDelay, this stays 0 while the main frame is loading and permanently after any
     * error.
     */
    public long getElapsed(long currentTime) {
        if (this.mainFrameLoading) {
            return 0;
        }
        if (this.failed) {
            return 0;
        }
        if (this.loadStartTime < 0) {
            this.loadStartTime = currentTime;
        }
        return currentTime - this.loadStartTime;
    }
}
