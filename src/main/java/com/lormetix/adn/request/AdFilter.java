/*
 * Removes loaded ads whose package already has a matching install record and uploads those records
 * instead. filterAds walks the pairs once and asks buildCachedReport about each ad. A null answer
 * keeps the pair; any other answer adds a JSON record to an array, which is uploaded through
 * MarketingInstallReporter and counted in an event. Filtering runs only when the "enfai" setting
 * for the placement and format is 1, which is also its default.
 */
package com.lormetix.adn.request;

import android.util.Pair;

import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.prefs.MarketingInstallReporter;
import com.lormetix.adn.event.EventSubject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AdFilter {

    /**
     * When filtering is skipped, the caller's own list is returned. Otherwise a new list keeps the
     * surviving pairs in their original order. Example: 3 ads where one yields a record gives 2
     * ads back, one upload, and an event with counts 1 and 3.
     */
    public static List<Pair<LormeTixAd, LoadedAdInstance>> filterAds(List<Pair<LormeTixAd, LoadedAdInstance>> adPairs,
                                                                    String placementId, LormeTixAdFormat format,
                                                                    EventSubject eventFactory) {
        // Nothing to do when there are no ads or filtering is disabled
        if (adPairs.isEmpty() || ConfigManager.getInstance().getInt("enfai", placementId, format, 1) != 1) {
            return adPairs;
        }

        List<Pair<LormeTixAd, LoadedAdInstance>> validAds = new ArrayList<>();
        JSONArray markInfoArray = new JSONArray();

        // Single pass: keep ads without an install report and collect the reports of the rest
        for (Pair<LormeTixAd, LoadedAdInstance> pair : adPairs) {
            LoadedAdInstance ad = pair.second;
            JSONObject markInfo = buildCachedReport(ad);
            if (markInfo != null) {
                markInfoArray.put(markInfo);
            } else {
                validAds.add(pair);
            }
        }

        // Upload the collected reports, if any
        int markCount = markInfoArray.length();
        if (markCount > 0) {
            MarketingInstallReporter.getInstance().upload(markInfoArray, null);
            EventLogger.record(6000008, eventFactory, markCount, adPairs.size(), null);
        }

        return validAds;
    }

    /**
     * Cache type 1 yields a record only when an install time above 0 is stored; type 2 only when
     * that time is exactly 0. Every other type, and a negative time, gives null. Example: type 2
     * with time 0 gives buildInstallRecord(package, 0).
     */
    public static JSONObject buildCachedReport(LoadedAdInstance ad) {
        int cacheType = ad.getCacheType();
        if (cacheType != 1 && cacheType != 2) {
            return null;
        }
        long lastMarkTime = MarketingInstallReporter.getInstance().getInstallTime(ad.getPackageName());
        // Type 1 reports when an install time is recorded, type 2 when none is
        if ((cacheType == 1 && lastMarkTime > 0)
                || (cacheType == 2 && lastMarkTime == 0)) {
            return MarketingInstallReporter.buildInstallRecord(ad.getPackageName(), lastMarkTime);
        }
        return null;
    }
}
