/*
 * Stands in for the lormetix ad server, an ad service that is not rebuilt here. A plain HTTP server on
 * loopback (JDK com.sun.net.httpserver) that the examples and the tests start on a free port. It hands
 * out the SDK's remote config, whose URLs name this server, answers ad requests per placement from its
 * own data table, serves its own media files (media/ beside this file) and adapter scripts, and keeps
 * every request it receives, so a run can show what reached it.
 */
package com.lormetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {

    /**
     * The server's data: the config it hands out, campaign defaults and placements with their campaigns.
     * $BASE becomes this server's URL. A placement without campaigns never fills; an unknown one neither.
     */
    static final String DATA = """
        {
          "support_negative_feedback": true,
          "app_config": {
            "ad_load_url": "$BASE/ad", "install_report_url": "$BASE/install", "event_report_url": "$BASE/report",
            "event_url": "$BASE/event", "log_url": "$BASE/upload", "user_agent": "lormetix-stub-client",
            "adco": 1, "odcpai": 1, "odcere": 1, "odccre": 1,
            "privacy": {"age_restricted": 0, "device_info": 1, "manual_config": {"coppa": 0}},
            "city_info": {"country": "ZZ", "city": "Loopback"},
            "odcpaa": "$BASE/scripts/lormetix-adapter_3.js,$BASE/scripts/lormetix-mraid_2.js",
            "eexop": 1, "odcepos": 11,
            "odcn_iap": 1, "odcn_iap_t": 24, "odcn_iap_d": 0, "odcn_iap_mn": 20,
            "odcn_iap_l": "com.lormetix.demo.game"
          },
          "placement_config": {
            "lx_interstitial": {"adco": 2},
            "lx_rewarded": {"skcre": 1},
            "lx_banner": {"skcre": 1, "bmvira": 50}
          },
          "campaign_defaults": {
            "ttl": 3600, "trackable": true, "open_in_app": false, "cache_type": 0,
            "click_url": "$BASE/click", "impression_url": "$BASE/imp",
            "click_track_urls": ["$BASE/track?e=click"], "imp_track_urls": ["$BASE/track?e=imp"], "extra": {}
          },
          "placements": {
            "lx_interstitial": {
              "exp_info": {"exp_id": 1001, "expoItv": 500},
              "campaigns": [
                {"ad_id": "ad-int-1", "cid": "c-101", "tid": "t-img", "space_id": "s-int", "ad_type": "UNIFIED_INTERSTITIAL_FULLSCREEN",
                 "title": "Deep link offer", "image_url": "$BASE/media/ad.png", "skip_delay": 3000, "display_seconds": 5,
                 "deep_link_url": "lormetixdemo://offer/int-1", "use_deep_link": true,
                 "landing_url": "$BASE/landing/int-1", "click_chain": "[2,4]"},
                {"ad_id": "ad-int-2", "cid": "c-102", "tid": "t-img", "space_id": "s-int", "ad_type": "UNIFIED_INTERSTITIAL_FULLSCREEN",
                 "title": "Install check", "image_url": "$BASE/media/ad.png", "cache_type": 2,
                 "app_info": {"package_name": "com.lormetix.demo.notinstalled", "app_name": "Not installed", "downloadable": true},
                 "landing_url": "$BASE/landing/int-2"}
              ]
            },
            "lx_rewarded": {
              "exp_info": {"exp_id": 1002},
              "campaigns": [
                {"ad_id": "ad-rw-1", "cid": "c-201", "tid": "t-video", "space_id": "s-rw", "ad_type": "REWARDVIDEOAD",
                 "title": "Rewarded video", "video_url": "$BASE/media/ad.mp4", "image_url": "$BASE/media/ad.png", "precache": true,
                 "video_info": {"duration_ms": 1000, "width": 64, "height": 64}, "skip_delay": 5000, "display_seconds": 15,
                 "sound_on": true, "open_in_app": true, "click_chain": "[5,3,4]",
                 "intent_url": "intent://reward/7#Intent;scheme=lormetixdemo;package=com.lormetix.demo.game;end",
                 "app_info": {"package_name": "com.lormetix.demo.game", "app_name": "Demo Game", "downloadable": true},
                 "landing_url": "$BASE/landing/rw-1", "extra": {"reward_item": "coins", "reward_count": 10}}
              ]
            },
            "lx_app_open": {
              "campaigns": [
                {"ad_id": "ad-ao-1", "cid": "c-301", "tid": "t-gif", "space_id": "s-ao", "ad_type": "APPOPEN",
                 "title": "App open", "image_url": "$BASE/media/ad.gif", "skip_delay": 2000, "display_seconds": 5,
                 "open_in_app": true, "click_chain": "[3,4]", "store_params": "ref={sdk_click_id}",
                 "app_info": {"package_name": "com.lormetix.demo.shop", "app_name": "Demo Shop", "downloadable": true},
                 "landing_url": "$BASE/landing/ao-1"}
              ]
            },
            "lx_banner": {
              "campaigns": [
                {"ad_id": "ad-bn-1", "cid": "c-401", "tid": "t-template", "space_id": "s-bn", "ad_type": "UNIFIED_BANNER",
                 "title": "Banner", "image_url": "$BASE/media/ad.png", "refresh_interval": 15,
                 "landing_url": "$BASE/landing/bn-1", "click_chain": "[4]",
                 "template": {"name": "root", "type": "container", "attributes": {"3": -1, "4": 120}, "children": [
                   {"name": "title", "type": "text", "attributes": {"3": "100%-16", "4": -2, "5": 8, "7": 8,
                    "71": "Lormetix", "72": 16, "73": "#FF1B1B1B"}, "expressions": {"71": "title"}},
                   {"name": "cta", "type": "text", "rules": [{"type": "click"}], "attributes": {"3": "50%", "4": 40,
                    "5": 8, "7": 64, "16": "#FFFFC107", "71": "Open", "72": 14, "73": "#FF0D47A1"},
                    "expressions": {"71": "cta"}}]},
                 "template_data": {"title": "Summer sale", "cta": "Shop now"}}
              ]
            },
            "lx_banner_video": {
              "campaigns": [
                {"ad_id": "ad-bv-1", "cid": "c-501", "tid": "t-video", "space_id": "s-bv", "ad_type": "UNIFIED_BANNER",
                 "title": "Video banner", "video_url": "$BASE/media/ad.mp4", "image_url": "$BASE/media/ad.png", "precache": true,
                 "video_info": {"duration_ms": 1000, "width": 64, "height": 64}, "refresh_interval": 15,
                 "landing_url": "$BASE/landing/bv-1", "click_chain": "[4]"}
              ]
            },
            "lx_nofill": {"campaigns": []}
          }
        }
        """;

    static final String[] MEDIA = {"ad.png", "ad.gif", "ad.mp4"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final JSONObject data;
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final AtomicInteger responses = new AtomicInteger();

    private AdServer() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The URLs name the address the server is bound to, this machine's loopback.
        InetAddress bound = server.getAddress().getAddress();
        String host = bound instanceof Inet6Address ? "[" + bound.getHostAddress() + "]" : bound.getHostAddress();
        base = "http://" + host + ":" + server.getAddress().getPort();
        data = new JSONObject(DATA.replace("$BASE", base));
        for (String name : MEDIA) {
            try (InputStream in = AdServer.class.getResourceAsStream("media/" + name)) {
                if (in == null) throw new IOException("missing media/" + name + " beside AdServer");
                media.put(name, in.readAllBytes());
            }
        }
        // A video's size and bitrate are those of the file the server holds.
        JSONObject placements = data.getJSONObject("placements");
        for (Iterator<String> it = placements.keys(); it.hasNext(); ) {
            JSONArray campaigns = placements.getJSONObject(it.next()).getJSONArray("campaigns");
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject info = campaigns.getJSONObject(i).optJSONObject("video_info");
                if (info == null) continue;
                String url = campaigns.getJSONObject(i).getString("video_url");
                int size = media.get(url.substring(url.lastIndexOf('/') + 1)).length;
                info.put("url", url).put("size", size).put("bitrate", size * 8000L / info.getLong("duration_ms"));
            }
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lormetix-ad-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free loopback port. */
    public static AdServer start() throws IOException {
        try {
            AdServer adServer = new AdServer();
            adServer.server.start();
            return adServer;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url(String path) {
        return base + path;
    }

    /** The answer to the config load: the JSON that ConfigManager.load reads (also served at /config). */
    public JSONObject config() {
        try {
            return new JSONObject()
                    .put("ret", 0)
                    .put("app_config", data.getJSONObject("app_config").toString())
                    .put("placement_config", data.getJSONObject("placement_config").toString())
                    .put("support_negative_feedback", data.getBoolean("support_negative_feedback"))
                    .put("cur_time_stamp", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next n requests to path (e.g. "/click") answer HTTP 500. */
    public synchronized void failNext(String path, int n) {
        failures.put(path, n);
    }

    /** The bodies received at path, in order: a POST's body, a GET's query string ("" without one). */
    public List<String> received(String path) {
        List<String> list = received.get(path);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Waits until path has received count requests or the time is up, and returns what it received. */
    public List<String> await(String path, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received(path).size() < count && System.currentTimeMillis() < end) Thread.sleep(20);
        return received(path);
    }

    private synchronized boolean takeFailure(String path) {
        Integer left = failures.get(path);
        if (left == null || left <= 0) return false;
        failures.put(path, left - 1);
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        try (InputStream in = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (body.isEmpty() && ex.getRequestURI().getRawQuery() != null) body = ex.getRequestURI().getRawQuery();
        received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
        try {
            if (takeFailure(path)) {
                send(ex, 500, "application/json", "{\"ret\":500,\"msg\":\"failure requested\",\"need_retry\":1}");
            } else if (path.equals("/config")) {
                send(ex, 200, "application/json", config().toString());
            } else if (path.equals("/ad")) {
                send(ex, 200, "application/json", ads(new JSONObject(body)));
            } else if (path.matches("/(install|report|event|click|imp)")) {
                send(ex, 200, "application/json", "{\"ret\":0}");
            } else if (path.equals("/upload")) {
                send(ex, 200, "application/json", "{\"ret\":0,\"msg\":\"ok\"}");
            } else if (path.equals("/track")) {
                send(ex, 200, "text/plain", "");
            } else if (path.startsWith("/media/") && media.containsKey(path.substring(7))) {
                sendMedia(ex, path.substring(7));
            } else if (path.startsWith("/scripts/") && data.getJSONObject("app_config").getString("odcpaa").contains(url(path))) {
                send(ex, 200, "application/javascript", script(path.substring(9)));
            } else if (path.startsWith("/landing/")) {
                send(ex, 200, "text/html", "<html><body><h1>Landing " + path.substring(9) + "</h1></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, "application/json", "{\"ret\":400,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /** Up to imp_info.ad_count campaigns of the placement, with the defaults filled in and a trace id. */
    private String ads(JSONObject request) throws JSONException {
        Object imp = request.opt("imp_info");
        JSONObject impInfo = imp instanceof JSONObject ? (JSONObject) imp : new JSONObject(String.valueOf(imp));
        String placementId = impInfo.optString("placement_id");
        int count = Math.max(1, impInfo.optInt("ad_count", 1));
        JSONObject placement = data.getJSONObject("placements").optJSONObject(placementId);
        JSONObject answer = new JSONObject().put("ret", 0);
        JSONArray out = new JSONArray();
        if (placement != null) {
            JSONArray campaigns = placement.getJSONArray("campaigns");
            String trace = "tr-" + responses.incrementAndGet();
            for (int i = 0; i < Math.min(count, campaigns.length()); i++) {
                JSONObject campaign = new JSONObject(data.getJSONObject("campaign_defaults").toString());
                JSONObject own = campaigns.getJSONObject(i);
                for (Iterator<String> it = own.keys(); it.hasNext(); ) {
                    String key = it.next();
                    campaign.put(key, own.get(key));
                }
                out.put(campaign.put("placement_id", placementId).put("trace_id", trace + "-" + i));
            }
            if (out.length() > 0 && placement.has("exp_info")) {
                answer.put("exp_info", placement.getJSONObject("exp_info").toString());
            }
        }
        return answer.put("campaign_info", out).toString();
    }

    /** An adapter script named key_version.js: it routes its open calls to the SDK's open-URL bridge. */
    private static String script(String file) {
        String name = file.substring(0, file.lastIndexOf('_'));
        String version = file.substring(file.lastIndexOf('_') + 1, file.length() - 3);
        return "window['" + name + "'] = {name: '" + name + "', version: '" + version + "',\n"
                + "  open: function (url) { if (window.lormetixOpen) { window.lormetixOpen(url); } return url; }};\n";
    }

    /** A media file, whole or the byte range a Range header asks for (as the video cache does). */
    private void sendMedia(HttpExchange ex, String name) throws IOException {
        byte[] bytes = media.get(name);
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".gif") ? "image/gif" : "image/png";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, bytes);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        long from = bounds[0].isEmpty() ? Math.max(0, bytes.length - Long.parseLong(bounds[1])) : Long.parseLong(bounds[0]);
        long to = bounds[0].isEmpty() || bounds[1].isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(bounds[1]), bytes.length - 1);
        if (from >= bytes.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(ex, 416, "text/plain", "");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(bytes, (int) from, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(bytes);
        }
    }
}
