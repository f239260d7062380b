package com.lormetix.adn.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that hands an ad's page events on in a plainer form: page started and
 * finished, URL changed, load complete (progress 100), main-frame error and a link the page
 * opens. Each hook is empty here.
 */
public class AdWebViewClient extends WebViewClient {
    public void onPageStarted(String url, Bitmap favicon) {
    }

    public void onPageFinished(String url) {
    }

    public void onUrlChanged(String url) {
    }

    public void onLoadComplete() {
    }

    public void onReceivedError(int errorCode, String description, String failingUrl) {
    }

    public void onLoadUrl(String url) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        onPageStarted(url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        onPageFinished(url);
        // onPageFinished can fire before everything has loaded, such as during redirects, so
        // completion waits for progress 100.
        if (view.getProgress() >= 100) {
            onLoadComplete();
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // A reload keeps the URL, so it is not reported as a change.
        if (!isReload) {
            onUrlChanged(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of images, scripts and other subresources are dropped; only the page itself
        // counts.
        if (request.isForMainFrame()) {
            onReceivedError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        onLoadUrl(request.getUrl().toString());
        // Returning false lets the WebView follow the link itself; this hook only observes.
        return false;
    }
}
