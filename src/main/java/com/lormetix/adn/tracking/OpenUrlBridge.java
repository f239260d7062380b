/*
 * Exposes an open method to page JavaScript and forwards each requested URL to the WebViewClient's
 * shouldOverrideUrlLoading for the held WebView. The call is handed to BackgroundExecutor, and the
 * boolean that shouldOverrideUrlLoading returns is discarded. The name reported by getBridgeName
 * is the global object that WebScriptRepository's bridge script calls.
 */
package com.lormetix.adn.tracking;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormetix.adn.web.JsBridge;
import com.lormetix.adn.threading.BackgroundExecutor;

public class OpenUrlBridge implements JsBridge {
   public final WebViewClient client;
   public final WebView webView;

   public OpenUrlBridge(WebViewClient client, WebView webView) {
      this.client = client;
      this.webView = webView;
   }

   @JavascriptInterface
   public void open(String url) {
      BackgroundExecutor.execute(() -> {
         // A null client turns the call into a no-op.
         if (client != null) {
            client.shouldOverrideUrlLoading(this.webView, url);
         }
      });
   }

   @Override
   public String getBridgeName() {
      // Must match the window.__lormetixOpenBridge__ name used in getBridgeScript.
      return "__lormetixOpenBridge__";
   }
}
