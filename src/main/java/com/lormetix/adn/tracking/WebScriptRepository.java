/*
 * Manages web adapter scripts: it learns adapter download URLs from config, keeps versioned copies
 * in the cache directory, and serves script text or streams by adapter name, falling back to
 * bundled assets. A single instance is created lazily through InstanceHolder; its constructor
 * reads config via initAdapters and then builds the file cache, downloader and asset source over
 * one cache directory. The bridge, bridge-script, host, script-name, adapter-name and update
 * methods check isDisabled first, whose config value is read once and cached. openStream is the
 * shared lookup behind readText and openScriptWithType, while updateAdapters fetches versions
 * missing from the cache.
 */
package com.lormetix.adn.tracking;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormetix.adn.web.JsBridge;
import com.lormetix.adn.download.AssetSource;
import com.lormetix.adn.download.FileCache;
import com.lormetix.adn.download.ResourceDownloader;
import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.imaging.FileUtils;
import com.lormetix.adn.imaging.ResourceTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebScriptRepository {
   /**
    * Null until isDisabled first runs, then fixed for the life of the instance; volatile so other
    * threads see the cached answer.
    */
   public volatile Boolean disabled;
   /**
    * Maps adapter name to its configured download URL; only initAdapters fills it.
    */
   public final Map<String, String> adapterVersions = new ConcurrentHashMap();
   /**
    * Maps a script file name found at the end of a URL to the adapter name that provides it.
    */
   public final Map<String, String> scriptFiles = new ConcurrentHashMap();
   public final FileCache cacheStore;
   public final ResourceDownloader fileStore;
   public final AssetSource assetSource;

   public WebScriptRepository() {
      // Runs before the stores exist; it needs only config and isDisabled, not the cache
      // directory.
      this.initAdapters();
      File fileDir = FileUtils.getCacheDir();
      this.cacheStore = new FileCache(fileDir);
      // Both the downloader and the file cache are built over the same directory.
      this.fileStore = new ResourceDownloader(fileDir);
      this.assetSource = new AssetSource();
   }

   public static WebScriptRepository getInstance() {
      return WebScriptRepository.InstanceHolder.INSTANCE;
   }

   /** 从 URL 文件名中取出最后一个下划线之后、扩展名之前的版本号 */
   public final String parseVersion(String url) {
      if (TextUtils.isEmpty(url)) {
         return null;
      } else {
         // Example: a/b/lormetix-mraid_2.js gives file name lormetix-mraid_2.js, stem
         // lormetix-mraid_2 and version 2; a trailing slash, no underscore or an underscore as the
         // last character gives null.
         int slashIndex = url.lastIndexOf("/");
         if (slashIndex >= 0 && slashIndex < url.length() - 1) {
            String fileName = url.substring(slashIndex + 1);
            int dotIndex = fileName.lastIndexOf(".");
            // A dot at index 0 is not taken as an extension, so a name like .hidden is kept whole.
            String nameWithoutExt = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
            int underscoreIndex = nameWithoutExt.lastIndexOf("_");
            return underscoreIndex >= 0 && underscoreIndex < nameWithoutExt.length() - 1 ? nameWithoutExt.substring(underscoreIndex + 1) : null;
         } else {
            return null;
         }
      }
   }

   public String getBridgeScript() {
      // Defines window.lormetixOpen, which ignores target and forwards url to the object
      // registered under OpenUrlBridge's bridge name when the page has it.
      return this.isDisabled() ? null : "\nwindow.lormetixOpen = function(url, target) {\n    if (window.__lormetixOpenBridge__) {\n         window.__lormetixOpenBridge__.open(url);\n    }\n};";
   }

   public final void initAdapters() {
      List<String> names = this.getAdapterNames();
      // Config holds comma-separated URLs in the same order as the names from getAdapterNames.
      String raw = ConfigReader.getString("odcpaa", ",", null, null);
      if (TextUtils.isEmpty(raw)) {
         // An empty value becomes a lone comma, which splits into two empty entries that match a
         // two-name list but add nothing.
         raw = ",";
      }

      // The -1 limit keeps trailing empty fields, so u1, with a trailing comma yields two entries
      // rather than one and the count check still passes.
      String[] urls = raw.split(",", -1);
      // A count mismatch discards the whole list; with two names, u1,u2 maps lormetix-adapter to
      // u1 and lormetix-mraid to u2. When disabled the name list is empty, so nothing is mapped.
      if (urls.length == names.size()) {
         for(int index = 0; index < names.size(); ++index) {
            String key = names.get(index);
            String url = urls[index];
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(url)) {
               this.adapterVersions.put(key, url);
            }
         }
      }

      // Added unconditionally, so getScriptName maps exitapi.js to lormetix-adapter whenever the
      // repository is enabled.
      this.scriptFiles.put("exitapi.js", "lormetix-adapter");
   }

   public boolean isDisabled() {
      if (this.disabled == null) {
         // A config value of 0, which is also the default passed in, disables the repository; any
         // other integer enables it.
         this.disabled = ConfigReader.getInt("odcpai", 0, null, null) == 0;
      }

      return this.disabled;
   }

   public String getScriptName(String url) {
      if (this.isDisabled()) {
         return null;
      } else {
         String key = this.extractFileName(url);
         return TextUtils.isEmpty(key) ? null : this.scriptFiles.get(key);
      }
   }

   public boolean isScriptHost(String url) {
      // Compares only the host parsed from the URL against one fixed script host; scheme and path
      // are ignored.
      return !this.isDisabled() ? TextUtils.equals(Uri.parse(url).getHost(), "f.scripts.example") : false;
   }

   public final String extractFileName(String url) {
      if (TextUtils.isEmpty(url)) {
         return null;
      } else {
         int index = url.lastIndexOf("/");
         // Null for empty input or a trailing slash; with no slash at all the index is -1 and
         // fails the check, so a bare name also gives null.
         return index >= 0 && index < url.length() - 1 ? url.substring(index + 1) : null;
      }
   }

   public String readText(String url) {
      // The argument goes to openStream, which looks it up as an adapter name.
      InputStream stream = this.openStream(url);
      if (stream == null) {
         return null;
      } else {
         StringBuilder builder = new StringBuilder();

         try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));

            String line;
            while((line = reader.readLine()) != null) {
               // Every line, the last included, gets a trailing newline, and CRLF endings come out
               // as a single newline because readLine strips them.
               builder.append(line).append("\n");
            }

            reader.close();
            stream.close();
         } catch (Exception ignored) {
         }

         return builder.toString();
      }
   }

   public void updateAdapters() {
      if (!this.isDisabled()) {
         for (Map.Entry<String, String> entry : this.adapterVersions.entrySet()) {
            String adapterKey = entry.getKey();
            String adapterUrl = entry.getValue();
            // Example: lormetix-mraid with a URL ending lormetix-mraid_3.js looks for
            // lormetix-mraid_3.js; when config moves to _4, the new name is absent from the cache
            // and gets downloaded.
            String fileName = this.buildFileName(adapterKey, this.parseVersion(adapterUrl));
            // A URL without a parsable version gives a null name and is skipped, so openStream
            // keeps using the bundled asset for that adapter.
            if (fileName != null && !this.cacheStore.contains(fileName)) {
               this.fileStore.download(adapterUrl, fileName);
            }
         }
      }
   }

   public final InputStream openStream(String key) {
      if (TextUtils.isEmpty(key)) {
         return null;
      } else {
         // The key is an adapter name; its URL is null when config supplied none.
         String adapterUrl = this.adapterVersions.get(key);
         String version = this.parseVersion(adapterUrl);
         String fileName = this.buildFileName(key, version);
         // No URL or no version means no cache file name, so only the asset source is tried.
         if (fileName == null) {
            InputStream fallbackStream = this.assetSource.open(adapterUrl, key);
            return fallbackStream != null ? fallbackStream : null;
         } else {
            // A cached versioned file wins over the bundled asset, which serves only as the
            // fallback on a cache miss.
            InputStream resultStream = this.cacheStore.open(adapterUrl, fileName);
            if (resultStream != null) {
               return resultStream;
            } else {
               InputStream fallbackStreamx = this.assetSource.open(adapterUrl, key);
               return fallbackStreamx != null ? fallbackStreamx : null;
            }
         }
      }
   }

   /**
    * Null when either part is empty, which is how updateAdapters and openStream learn there is no
    * cache file to use.
    */
   public final String buildFileName(String key, String version) {
      // Example: key "lormetix-mraid" with version "2" gives "lormetix-mraid_2.js".
      return !TextUtils.isEmpty(key) && !TextUtils.isEmpty(version) ? String.format("%s_%s.js", key, version) : null;
   }

   /**
    * Order matters: initAdapters pairs these names with config URLs by index.
    */
   public List<String> getAdapterNames() {
      return (List)(this.isDisabled() ? new ArrayList() : List.of("lormetix-adapter", "lormetix-mraid"));
   }

   public JsBridge createBridge(WebViewClient client, WebView webView) {
      // Null when disabled, so callers must handle a missing bridge.
      return !this.isDisabled() ? new OpenUrlBridge(client, webView) : null;
   }

   public Pair<InputStream, ResourceTypes.ResourceKind> openScriptWithType(String url) {
      InputStream stream = this.openStream(url);
      // Null when no stream could be opened; otherwise the stream is always tagged as JS.
      return stream == null ? null : Pair.create(stream, ResourceTypes.ResourceKind.JS);
   }

   /**
    * The JVM initializes this holder on the first getInstance call, creating exactly one
    * repository without explicit locking.
    */
   public abstract static class InstanceHolder {
      public static final WebScriptRepository INSTANCE = new WebScriptRepository();
   }
}
