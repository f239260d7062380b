package com.lormetix.adn.web;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.core.AppContextHolder;

/**
 * The web view of a web ad: it loads the campaign's web_url with scripts on.
 */
public class AdWebView extends WebView {
    public final AdItem item;

    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(AdItem item) {
        super(AppContextHolder.getInstance().getContext());
        this.item = item;
        // Scripts are on before loadUrl, so they run from the first load.
        getSettings().setJavaScriptEnabled(true);
        String url = item.campaign.optString("web_url", "");
        // A missing or empty web_url leaves the view blank.
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }
}
