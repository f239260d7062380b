package com.lormetix.adn.ad;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.ads.LormeTixAdListener;
import com.lormetix.adn.format.AdFormat;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.model.AppInfo;
import com.lormetix.adn.slot.VideoFormat;
import com.lormetix.adn.source.AdSourceType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One loaded ad: a campaign of the ad server's {@code campaign_info} list with the placement it
 * was loaded for, plus the state the SDK adds while the ad lives (its public handle, listener,
 * measured bandwidth and chosen video rendition). The app, space and request ids, the request
 * config and the paused and clicked marks handed to it are not kept: nothing reads them.
 *
 * <p>Campaign keys read here: {@code ad_id}, {@code target_id}, {@code trace_id}, {@code cid},
 * {@code tid}, {@code tracking_id}, {@code image_url}, {@code video_url}, {@code video_formats}
 * ([{id, url, bitrate}]), {@code main_slot}, {@code strategy_id}, {@code click_url},
 * {@code deep_link_url}, {@code use_deep_link}, {@code landing_url}, {@code intent_url},
 * {@code click_chain} (JSON array of handler codes, as a string), {@code click_track_urls},
 * {@code click_data}, {@code click_check}, {@code open_in_app}, {@code trackable},
 * {@code store_params}, {@code app_info} {package_name, downloadable}, {@code category},
 * {@code render_type}, {@code web_url}, {@code precache}, {@code preload}, {@code sound_on},
 * {@code skip_delay} (ms), {@code close_option}, {@code action_count}, {@code display_seconds},
 * {@code orientation}, {@code video_info}, {@code cache_type}, {@code refresh_interval} (s),
 * {@code extra}.
 */
public class AdItem implements LoadedAdInstance {
    public final String placementId;
    public final AdSourceType sourceType;
    public final JSONObject campaign;
    public final JSONObject experimentConfig;
    /**
     * elapsedRealtime when the item was built; cache lifetimes count from it.
     */
    public final long loadTime;
    public final JSONObject extraJson;

    /**
     * The public handle of this ad, set once it is converted.
     */
    public LormeTixAd ad;
    /**
     * The app's listener for this ad.
     */
    public LormeTixAdListener listener;
    /**
     * Bandwidth measured on the ad response, in bits per second.
     */
    public long bandwidth;
    public VideoFormat mainSlot;

    public AdItem(String appId, String placementId, String spaceId, String requestId, AdSourceType sourceType,
                  JSONObject campaign, JSONObject experimentConfig) {
        this.placementId = placementId;
        this.sourceType = sourceType;
        // A null campaign becomes an empty object, so every getter returns its default instead of
        // throwing.
        this.campaign = campaign != null ? campaign : new JSONObject();
        this.experimentConfig = experimentConfig;
        // elapsedRealtime does not jump when the wall clock is changed and keeps counting in deep
        // sleep, so ages measured from it stay correct.
        this.loadTime = SystemClock.elapsedRealtime();
        JSONObject extra = this.campaign.optJSONObject("extra");
        // When present this is the campaign's own object, so edits through getExtraJson also
        // change the campaign.
        this.extraJson = extra != null ? extra : new JSONObject();
        String main = this.campaign.optString("main_slot", "");
        if (!TextUtils.isEmpty(main)) {
            // The loop does not stop at a match, so with duplicate ids the last one wins; no match
            // leaves mainSlot null and video_url is used.
            for (VideoFormat slot : getSlots()) {
                if (main.equals(slot.getId())) {
                    this.mainSlot = slot;
                }
            }
        }
    }

    // --- identity ---

    @Override
    public String getAdId() {
        return campaign.optString("ad_id", "");
    }

    /**
     * The marketing target of the ad, which install records are keyed by; the advertised package
     * when the campaign names no other.
     */
    public String getId() {
        // Falls back to the package name, which is empty when app_info gives none.
        return campaign.optString("target_id", getPackageName());
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getTraceId() {
        return campaign.optString("trace_id", "");
    }

    public String getCid() {
        return campaign.optString("cid", "");
    }

    public String getTid() {
        return campaign.optString("tid", "");
    }

    public String getTrackingId() {
        // Falls back to trace_id, and to an empty string when both are absent.
        return campaign.optString("tracking_id", getTraceId());
    }

    public AdSourceType getSourceType() {
        return sourceType;
    }

    /**
     * Same as getSourceType: the kind of ad, which picks the fullscreen controller.
     */
    public AdSourceType getAdType() {
        return sourceType;
    }

    public LormeTixAdFormat getAdFormat() {
        // A null source type gives a null format rather than throwing.
        return sourceType == null ? null : sourceType.format;
    }

    public AdFormat getFormat() {
        return new AdFormat(campaign.optInt("orientation", 0));
    }

    public JSONObject getExperimentConfig() {
        return experimentConfig;
    }

    /**
     * Extra values of the ad, changed in place (for example the reward of a rewarded banner).
     */
    public JSONObject getExtraJson() {
        return extraJson;
    }

    // --- creative ---

    public String getImageUrl() {
        return campaign.optString("image_url", "");
    }

    /**
     * The chosen rendition's URL once bandwidth picked one, else the campaign's video URL.
     */
    public String getVideoUrl() {
        // A chosen rendition with an empty URL still falls back to video_url.
        if (mainSlot != null && !TextUtils.isEmpty(mainSlot.getUrl())) {
            return mainSlot.getUrl();
        }
        return campaign.optString("video_url", "");
    }

    public boolean isVideo() {
        // Follows getVideoUrl, so a chosen rendition makes the ad a video even without video_url.
        return !TextUtils.isEmpty(getVideoUrl());
    }

    public boolean isWebAd() {
        return !TextUtils.isEmpty(campaign.optString("web_url", ""));
    }

    public int getRenderType() {
        return campaign.optInt("render_type", 0);
    }

    public VideoFormat getMainSlot() {
        return mainSlot;
    }

    public VideoFormat[] getSlots() {
        // Parsed anew on each call; a missing or non-array value gives an empty array, never null,
        // and non-object entries are skipped.
        JSONArray formats = campaign.optJSONArray("video_formats");
        if (formats == null) {
            return new VideoFormat[0];
        }
        List<VideoFormat> slots = new ArrayList<>();
        for (int i = 0; i < formats.length(); i++) {
            JSONObject format = formats.optJSONObject(i);
            if (format != null) {
                slots.add(VideoFormat.fromJson(format));
            }
        }
        return slots.toArray(new VideoFormat[0]);
    }

    /**
     * Null when the campaign names no delivery strategy.
     */
    public Strategy getStrategy() {
        String id = campaign.optString("strategy_id", "");
        // A new Strategy on each call, so compare by id, not identity.
        return TextUtils.isEmpty(id) ? null : new Strategy(id);
    }

    public boolean isPrecached() {
        return campaign.optBoolean("precache", false);
    }

    public boolean isPreloaded() {
        return campaign.optBoolean("preload", false);
    }

    public JSONObject getVideoInfo() {
        return campaign.optJSONObject("video_info");
    }

    // --- display ---

    public boolean isSoundOn() {
        return campaign.optBoolean("sound_on", false);
    }

    public long getSkipDelay() {
        // Milliseconds; 0 when the campaign gives no delay.
        return campaign.optLong("skip_delay", 0);
    }

    public int getCloseOption() {
        return campaign.optInt("close_option", 0);
    }

    public int getActionCount() {
        return campaign.optInt("action_count", 0);
    }

    public int getDisplaySeconds() {
        return campaign.optInt("display_seconds", 0);
    }

    /**
     * The time the ad's lifetime counts from: its load time on the elapsedRealtime clock.
     */
    public long getTtl() {
        // A point in time, not a duration: the ad's age is elapsedRealtime() minus this.
        return loadTime;
    }

    @Override
    public long getRefreshInterval() {
        return campaign.optLong("refresh_interval", 0);
    }

    /**
     * Does nothing; the paused state is not stored, so nothing can read it back.
     */
    public void setPaused(boolean paused) {
    }

    // --- click ---

    public String getClickUrl() {
        return campaign.optString("click_url", "");
    }

    public String getDeepLinkUrl() {
        return campaign.optString("deep_link_url", "");
    }

    public boolean shouldUseDeepLink() {
        // Defaults to whether a deep link URL exists; an explicit false turns deep linking off
        // even when a URL is given.
        return campaign.optBoolean("use_deep_link", !TextUtils.isEmpty(getDeepLinkUrl()));
    }

    public String getLandingUrl() {
        return campaign.optString("landing_url", "");
    }

    public boolean hasLandingPage() {
        return !TextUtils.isEmpty(getLandingUrl());
    }

    public String getIntentUrl() {
        return campaign.optString("intent_url", "");
    }

    public String getClickChain() {
        return campaign.optString("click_chain", "");
    }

    public Object getClickData() {
        // Raw value of any JSON type, or null when absent.
        return campaign.opt("click_data");
    }

    public List<String> getClickTrackUrls() {
        List<String> urls = new ArrayList<>();
        JSONArray array = campaign.optJSONArray("click_track_urls");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Empty entries are dropped; each call builds a new list, so callers may change
                // it.
                String url = array.optString(i, "");
                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    public boolean isClickCheckEnabled() {
        return campaign.optBoolean("click_check", false);
    }

    public boolean isOpenInApp() {
        return campaign.optBoolean("open_in_app", false);
    }

    public boolean isTrackable() {
        // Unlike the other flags, this one defaults to true.
        return campaign.optBoolean("trackable", true);
    }

    public boolean hasCategory() {
        return !TextUtils.isEmpty(campaign.optString("category", ""));
    }

    public String getStoreParams() {
        return campaign.optString("store_params", "");
    }

    public AppInfo getAppInfo() {
        return AppInfo.fromJson(campaign.optJSONObject("app_info"));
    }

    public void markClicked() {
    }

    // --- loading ---

    @Override
    public int getCacheType() {
        return campaign.optInt("cache_type", 0);
    }

    @Override
    public String getPackageName() {
        AppInfo appInfo = getAppInfo();
        // Empty when there is no app info; getId falls back to this value.
        return appInfo == null ? "" : appInfo.getPackageName();
    }

    public void setConfig(AdConfig config) {
    }

    public void setBandwidth(long bitsPerSecond) {
        this.bandwidth = bitsPerSecond;
    }

    /**
     * The bandwidth measured when the ad was requested, in bits per second.
     */
    public long getRequestBitrate() {
        // 0 until setBandwidth is called.
        return bandwidth;
    }

    public void setMainSlot(VideoFormat slot) {
        this.mainSlot = slot;
    }

    /**
     * How the ad's delivery was decided; only its id is reported.
     */
    public static class Strategy {
        public final String id;

        public Strategy(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
