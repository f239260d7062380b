/*
 * Assembles the JSON body the SDK sends to its server. The body is made of fixed sections (request
 * time, impression, user ids, device, app, consent, data type, city) plus extra keys added per
 * request type. The factory methods fill a RequestOptions to pick which sections are built, call
 * the options constructor, and then chain addParam for their own keys; toJsonObject builds params
 * at the end. Device values that don't change during a run and the app details are built once,
 * kept in volatile static fields, and handed out through JsonUtils.copyOf, while everything else
 * is read again on each request.
 */
package com.lormetix.adn.request;

import android.os.Build;
import android.util.Pair;

import com.lormetix.adn.mmp.ProviderResult;
import com.lormetix.adn.listener.FeatureChecker;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.privacy.ConsentInfo;
import com.lormetix.adn.privacy.PrivacyConfigManager;
import com.lormetix.adn.json.JsonBuilder;
import com.lormetix.adn.json.JsonUtils;
import com.lormetix.adn.config.CityLocator;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.event.AdEvent;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.analytics.UserActionManager;
import com.lormetix.adn.managers.localt.LocalTManager;
import com.lormetix.adn.prefs.AdvertisingIdProvider;
import com.lormetix.adn.prefs.AndroidIdProvider;
import com.lormetix.adn.prefs.AppSetIdProvider;
import com.lormetix.adn.prefs.DeviceUtils;
import com.lormetix.adn.prefs.NetworkTypeProvider;
import com.lormetix.adn.prefs.SdkInfo;
import com.lormetix.adn.prefs.TabletChecker;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.ad.AdItem;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdRequest {
    /**
     * Filled lazily by getCachedStaticDeviceInfo. Two threads that find it null at the same moment
     * can each build it, and the later write is the one kept.
     */
    public static volatile JSONObject cachedStaticDeviceInfo;
    public static volatile JSONObject cachedAppInfo;

    /**
     * Holds every section and added key. toJsonObject builds from it, so addParam calls made after
     * construction still reach the output.
     */
    public final JsonBuilder params = new JsonBuilder();

    /**
     * Puts every section unconditionally, including get_data_type even when it is negative. It
     * builds device_info from a default RequestOptions, so support_feature is included and
     * unique_info never is.
     */
    public AdRequest(AdConfig adConfig, LormeTixAdFormat adFormat, String placement, int dataType) {
        params.put("req_time_stamp", ConfigManager.getInstance().getServerTime());
        params.put("imp_info", buildImpInfo(adConfig, adFormat, placement));
        params.put("user_info", buildUserInfo());
        RequestOptions options = new RequestOptions();
        params.put("device_info", buildDeviceInfo(options));
        params.put("app_info", getAppInfo());
        params.put("authority_info", buildAuthorityInfo());
        params.put("get_data_type", dataType);
        params.put("city_info", CityLocator.getInstance().getCityInfo());
    }

    /**
     * Starts from getStaticDeviceInfo and adds values that can change between requests, reading
     * them on every call. Battery level and charging state come from one getBatteryInfo call, so
     * the two belong together. Orientation maps "p" to 1 and anything else, including null, to 2.
     * support_feature is null when the option is off.
     */
    public static JSONObject buildDeviceInfo(RequestOptions options) {
        JsonBuilder builder = new JsonBuilder(getStaticDeviceInfo());
        Pair<Integer, Boolean> batteryInfo = DeviceUtils.getBatteryInfo();
        builder.put("connection_type", AppContextHolder.get().getDeviceInfo().getConnection().getTypeCode())
                .put("cell_network_type", NetworkTypeProvider.getNetworkType())
                .put("carrier", AppContextHolder.get().getDeviceInfo().getCarrier())
                .put("memory_size_bytes", DeviceUtils.getMemorySizeBytes())
                .put("orientation", android.text.TextUtils.equals("p", AppContextHolder.get().getDeviceInfo().getOrientation()) ? 1 : 2)
                .put("is_airplane_mode", DeviceUtils.isAirplaneMode())
                .put("battery_remaining_pct", batteryInfo.first)
                .put("is_dark_mode", DeviceUtils.isDarkMode())
                .put("font_size", DeviceUtils.getFontSize())
                .put("is_charging", batteryInfo.second)
                .put("is_screen_off", DeviceUtils.isScreenOff())
                .put("support_feature", options.includeSupportFeature ? (FeatureChecker.isSupported() ? 1 : 0) : null)
                .put("is_low_power_mode", DeviceUtils.isLowPowerMode())
                .put("screen_bright", DeviceUtils.getScreenBright())
                .put("app_running_time", AppContextHolder.get().getAppInfo().getAppRunningTime());
        // local_t is added only when the manager returns non-empty text, so the key is absent
        // rather than empty.
        String localTStr = LocalTManager.getInstance().getLocalT();
        if (!android.text.TextUtils.isEmpty(localTStr)) {
            builder.put("local_t", localTStr);
        }

        // Only createUniqueInfoRequest sets uniqueInfo in this class. A null or empty array leaves
        // the key out.
        if (options.uniqueInfo != null && options.uniqueInfo.length() > 0) builder.put("unique_info", options.uniqueInfo);

        return builder.build();
    }

    /**
     * Read fresh on every call, not cached like the app info and the static device info.
     */
    public static JSONObject buildUserInfo() {
        return new JsonBuilder()
                .put("gaid", AdvertisingIdProvider.getAdvertisingId())
                .put("app_set_id", AppSetIdProvider.getAppSetId())
                .put("android_id", AndroidIdProvider.getAndroidId())
                .build();
    }

    public static JSONObject buildStaticDeviceInfo() {
        Pair<Integer, Integer> screenSize = DeviceUtils.getScreenSize();
        // Width is always the shorter side, height the longer one
        boolean isLandscape = screenSize.first > screenSize.second;
        int height = isLandscape ? screenSize.first : screenSize.second;
        int width = isLandscape ? screenSize.second : screenSize.first;

        // These values are reused through cachedStaticDeviceInfo, so a locale or time zone change
        // after the first build is not picked up while that cache is set.
        return new JsonBuilder()
                .put("user_agent", DeviceUtils.getUserAgent())
                .put("manufacturer", Build.MANUFACTURER)
                .put("brand", Build.BRAND)
                .put("region_code", Locale.getDefault().getCountry())
                .put("language", Locale.getDefault().getLanguage())
                .put("time_zone", TimeZone.getDefault().getID())
                .put("utc_raw_offset", getUtcOffsetSeconds(TimeZone.getDefault()))
                .put("os_type", 2)
                .put("os_version", Build.VERSION.RELEASE)
                .put("device_type", TabletChecker.isTablet() ? 2 : 1)
                .put("android_api_level", Build.VERSION.SDK_INT)
                .put("model", Build.MODEL)
                .put("build_fingerprint", Build.FINGERPRINT)
                .put("build_product", Build.PRODUCT)
                .put("update_time", Build.TIME)
                .put("screen_width", width)
                .put("screen_height", height)
                .put("is_support_h265", false)
                .put("remain_disk_size", DeviceUtils.getRemainDiskSize())
                .put("disk_size_bytes", DeviceUtils.getDiskSizeBytes())
                .put("dpi", AppContextHolder.get().getDeviceInfo().getDpi())
                .put("scale", AppContextHolder.get().getDeviceInfo().getScale())
                .put("kernel_version", System.getProperty("os.version"))
                .put("cpu_num", Runtime.getRuntime().availableProcessors())
                .put("rom_version", Build.DISPLAY)
                .put("app_open_cnt", AppContextHolder.get().getAppInfo().getAppOpenCount())
                .put("boot_time", DeviceUtils.getBootTime())
                .put("boot_id", AppContextHolder.get().getDeviceInfo().getBootId())
                .build();
    }

    /**
     * Uses the raw offset only, so daylight saving is ignored. UTC+5:30 gives 19800000 ms and
     * 19800 seconds, and UTC-8 gives -28800.
     */
    public static int getUtcOffsetSeconds(TimeZone timeZone) {
        return timeZone.getRawOffset() / 1000;
    }

    /**
     * Returns null when the format is missing or the placement is empty, so imp_info then carries
     * no impression at all. ad_count comes from the "adco" config value for this placement and
     * format and defaults to 1. Token, mediation fields and bid floor are added only when there is
     * an adConfig. dev_ext_info is the extra map as a JSON string, or null when the map is null or
     * empty.
     */
    public static JSONObject buildImpInfo(AdConfig adConfig, LormeTixAdFormat format, String placement) {
        if (format == null || android.text.TextUtils.isEmpty(placement)) {
            return null;
        }
        int adCount = ConfigManager.getInstance().getInt("adco", placement, format, 1);
        JsonBuilder b = new JsonBuilder().put("placement_id", placement).put("ad_count", adCount).put("placement_type", format.type);
        if (adConfig != null) {
            String devExtInfoStr = null;
            if (adConfig.extra != null && !adConfig.extra.isEmpty()) {
                devExtInfoStr = new JSONObject(adConfig.extra).toString();
            }
            b.put("token", adConfig.token)
                    .put("dev_ext_info", devExtInfoStr)
                    .put("display_manager", adConfig.mediationSource)
                    .put("mediation_adunit_id", adConfig.mediationAdUnitId)
                    .put("mediation_trace_id", adConfig.mediationTraceId)
                    .put("bidfloor", adConfig.bidFloor);
        }
        return b.build();
    }

    /**
     * Gathers the consent strings, the manually set privacy config and the GDPR flag for the
     * authority_info section.
     */
    public static JSONObject buildAuthorityInfo() {
        JsonBuilder builder = new JsonBuilder();
        ConsentInfo consentStore = ConsentInfo.getInstance();
        builder.put("iabtcf_tcstr", consentStore.getTcString());
        builder.put("gpp_str", consentStore.getGppString());
        builder.put("manual_config", PrivacyConfigManager.getInstance().getManualConfig());
        int gdpr = consentStore.getGdprApplies();
        // Only a positive flag is sent: 1 stays 1, while 0 or a negative value becomes null.
        builder.put("iabtcf_gdpr_applies", gdpr > 0 ? gdpr : null);
        return builder.build();
    }

    public static JSONObject buildAppInfo() {
        return new JsonBuilder()
                .put("app_id", AppContextHolder.get().getAppInfo().getAppId())
                .put("app_name", AppContextHolder.get().getAppInfo().getAppName())
                .put("bundle_name", AppContextHolder.get().getAppInfo().getBundleName())
                .put("app_version", AppContextHolder.get().getAppInfo().getAppVersion())
                .put("sdk_version", SdkInfo.getVersion())
                .put("target_sdk_version", AppContextHolder.get().getAppInfo().getTargetSdkVersion())
                .build();
    }

    /**
     * Built on first use and then reused, with the same unsynchronized check as the static device
     * cache.
     */
    public static JSONObject getCachedAppInfo() {
        if (cachedAppInfo == null) {
            cachedAppInfo = buildAppInfo();
        }
        return cachedAppInfo;
    }

    /**
     * Returns JsonUtils.copyOf of the cached object, or a new empty JSONObject when that yields
     * null, so app_info is never null when it is included.
     */
    public static JSONObject getAppInfo() {
        JSONObject info = JsonUtils.copyOf(getCachedAppInfo());
        return info != null ? info : new JSONObject();
    }

    public static JSONObject getCachedStaticDeviceInfo() {
        if (cachedStaticDeviceInfo == null) {
            cachedStaticDeviceInfo = buildStaticDeviceInfo();
        }
        return cachedStaticDeviceInfo;
    }

    /**
     * Same fallback as getAppInfo, so buildDeviceInfo always gets a non-null starting object.
     */
    public static JSONObject getStaticDeviceInfo() {
        JSONObject info = JsonUtils.copyOf(getCachedStaticDeviceInfo());
        return info != null ? info : new JSONObject();
    }

    public JSONObject toJsonObject() {
        return params.build();
    }

    /**
     * Switches for the options constructor. Every include flag starts true, so each factory turns
     * off only what its request omits. adConfig, adFormat and placement feed imp_info, and
     * uniqueInfo feeds device_info.
     */
    public static class RequestOptions {
        public boolean includeTimestamp = true;
        public boolean includeAuthorityInfo = true;
        public boolean includeAppInfo = true;
        public boolean includeDeviceInfo = true;
        public boolean includeUserInfo = true;
        public boolean includeImpInfo = true;
        public boolean includeCityInfo = true;
        public boolean includeSupportFeature = true;
        /**
         * Any negative value, the default -1 included, leaves get_data_type null, while 0 is sent
         * as 0.
         */
        public int dataType = -1;
        public AdConfig adConfig = null;
        public LormeTixAdFormat adFormat = null;
        public String placement = null;
        public JSONArray uniqueInfo = null;
    }

    /**
     * Each section is put even when turned off; whether a null value removes the key or stores it
     * depends on JsonBuilder.put.
     */
    public AdRequest(RequestOptions options) {
        // A section that is turned off gets null instead of being built, so its providers are not
        // called at all.
        params.put("req_time_stamp", options.includeTimestamp ? ConfigManager.getInstance().getServerTime() : null);
        // Factories that leave adFormat and placement unset still have includeImpInfo on, but
        // buildImpInfo then returns null. Only the create overload taking an ad config gets a
        // filled imp_info.
        params.put("imp_info", options.includeImpInfo ? buildImpInfo(options.adConfig, options.adFormat, options.placement) : null);
        params.put("user_info", options.includeUserInfo ? buildUserInfo() : null);
        params.put("device_info", options.includeDeviceInfo ? buildDeviceInfo(options) : null);
        params.put("app_info", options.includeAppInfo ? getAppInfo() : null);
        params.put("authority_info", options.includeAuthorityInfo ? buildAuthorityInfo() : null);
        params.put("get_data_type", options.dataType < 0 ? null : options.dataType);
        params.put("city_info", options.includeCityInfo ? CityLocator.getInstance().getCityInfo() : null);
    }

    /**
     * Puts the key straight into params and returns this, so factories can chain their keys after
     * the sections are in place.
     */
    public final AdRequest addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * A non-empty token selects a lighter request: data type 4, no app_info or device_info, and no
     * user_action_batch. Without a token, or with no adConfig, the full constructor sends data
     * type 1 plus the pending user action batch. For example, token "abc" gives type 4 and token
     * "" gives type 1.
     */
    public static AdRequest create(AdConfig adConfig, LormeTixAdFormat adFormat, String placement) {
        if (adConfig != null && !android.text.TextUtils.isEmpty(adConfig.token)) {
            RequestOptions options = new RequestOptions();
            options.includeAppInfo = false;
            options.includeDeviceInfo = false;
            options.dataType = 4;

            options.adConfig = adConfig;
            options.adFormat = adFormat;
            options.placement = placement;

            return new AdRequest(options);
        }

        return new AdRequest(adConfig, adFormat, placement, 1)
                .addParam("user_action_batch", UserActionManager.getInstance().getBatch());
    }

    /**
     * Calling create with a bare null does not compile, because this overload and create(String)
     * both match; a cast picks one.
     */
    public static AdRequest create(JSONObject omniChannelCompInfo) {
        RequestOptions options = new RequestOptions();
        AdRequest request = new AdRequest(options);
        request.addParam("omni_channel_comp_info", omniChannelCompInfo);
        return request;
    }

    /**
     * The installation data is put as the given string, not parsed into JSON.
     */
    public static AdRequest create(String installationJson) {
        RequestOptions options = new RequestOptions();
        AdRequest request = new AdRequest(options);
        request.addParam("installations_info", installationJson);
        return request;
    }

    public static AdRequest create(String key, Object value) {
        RequestOptions options = new RequestOptions();
        AdRequest request = new AdRequest(options);
        request.addParam(key, value);
        return request;
    }

    /**
     * Builds on create(key, value), so it carries every default section as well as the session id
     * read at call time.
     */
    public static AdRequest createSessionRequest(String key, Object value) {
        AdRequest adRequest = create(key, value);
        adRequest.addParam("session_id", AppContextHolder.get().getAppInfo().getSessionId());
        return adRequest;
    }

    /**
     * Default sections minus city_info, plus the user action batch; the data type stays unset.
     */
    public static AdRequest createUserActionRequest() {
        RequestOptions options = new RequestOptions();
        options.includeCityInfo = false;
        AdRequest request = new AdRequest(options);
        request.addParam("user_action_batch", UserActionManager.getInstance().getBatch());
        return request;
    }

    /**
     * Skips the timestamp and user ids but keeps the device, app, consent and city data.
     */
    public static AdRequest createDeviceRequest() {
        RequestOptions options = new RequestOptions();
        options.includeTimestamp = false;
        options.includeUserInfo = false;
        return new AdRequest(options);
    }

    /**
     * createBaseRequest builds the same sections as this method.
     */
    public static AdRequest createDefaultRequest() {
        RequestOptions options = new RequestOptions();
        return new AdRequest(options);
    }

    /**
     * Whether device_info is sent depends on the privacy check at call time, and when it is sent,
     * support_feature is left null. Timestamp, user ids and city are always dropped.
     */
    public static AdRequest createCompactRequest() {
        RequestOptions options = new RequestOptions();
        options.includeTimestamp = false;
        options.includeUserInfo = false;
        options.includeCityInfo = false;
        options.includeSupportFeature = false;

        options.includeDeviceInfo = PrivacyConfigManager.getInstance().isDeviceInfoAllowed();
        return new AdRequest(options);
    }

    public static AdRequest createBaseRequest() {
        RequestOptions options = new RequestOptions();
        return new AdRequest(options);
    }

    /**
     * Sends app_info and the timestamp with one ReportEvent built from a fixed code and the
     * current server time. events is the event list serialized to a string, not a nested array,
     * and report_stage is 1.
     */
    public static AdRequest createReportRequest() {
        RequestOptions options = new RequestOptions();
        options.includeCityInfo = false;
        options.includeUserInfo = false;
        options.includeDeviceInfo = false;
        options.includeAuthorityInfo = false;

        AdRequest request = new AdRequest(options);
        AdEvent event = new ReportEvent(6001402, ConfigManager.getInstance().getServerTime());

        JSONArray eventList = new JSONArray();
        eventList.put(event.toJson());

        request.params.put("events", eventList.toString());
        request.params.put("report_stage", 1);
        return request;
    }

    /**
     * Keeps the timestamp, consent and city sections but omits app, device and user ids. adItem is
     * dereferenced, so a null item throws a NullPointerException.
     */
    public static AdRequest createScoreRequest(AdItem adItem, Object score, String materialUrl) {
        RequestOptions options = new RequestOptions();
        options.includeAppInfo = false;
        options.includeDeviceInfo = false;
        options.includeUserInfo = false;

        return new AdRequest(options).addParam("score", score)
                .addParam("trace_id", adItem.getTraceId())
                .addParam("cid", adItem.getCid())
                .addParam("material_url", materialUrl);
    }

    /**
     * The ids end up inside device_info as unique_info, since device info stays on while the
     * timestamp, consent, city and impression sections are dropped.
     */
    public static AdRequest createUniqueInfoRequest(List<ProviderResult> resultList) {
        RequestOptions options = new RequestOptions();
        options.includeTimestamp = false;
        options.includeAuthorityInfo = false;
        options.includeCityInfo = false;
        options.includeImpInfo = false;
        options.includeSupportFeature = false;

        if (resultList != null && !resultList.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (ProviderResult result : resultList) {
                    // Null entries are skipped, so [null, a, b] yields a two-element array.
                    if (result == null) {
                        continue;
                    }
                    JSONObject object = new JSONObject();
                    object.put("unique_type", result.code);
                    object.put("unique_id", result.value);
                    jsonArray.put(object);
                }

                // uniqueInfo is set only after the loop finishes with at least one entry. An empty
                // result or an exception midway therefore sends no unique_info rather than a
                // partial list.
                if (jsonArray.length() > 0) {
                    options.uniqueInfo = jsonArray;
                }
            } catch (Exception ignored) {
            }
        }

        return new AdRequest(options);
    }

    /**
     * Uses every default section and adds the feedback id under the key feeling, the reasons
     * array, the item's trace id, cid and tid, and the material URL. A null adItem throws.
     */
    public static AdRequest createFeedbackRequest(AdItem adItem, String feedbackId, JSONArray reasonArray, String materialUrl) {
        RequestOptions options = new RequestOptions();
        AdRequest request = new AdRequest(options);
        return request.addParam("feeling", feedbackId)
                .addParam("reasons", reasonArray)
                .addParam("trace_id", adItem.getTraceId())
                .addParam("cid", adItem.getCid())
                .addParam("tid", adItem.getTid())
                .addParam("material_url", materialUrl);
    }
}
