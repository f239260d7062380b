/*
 * Builds and starts intents for click targets. buildIntent turns a URL into a VIEW intent. In
 * strict mode web URLs open only through a package listed in packageMap, while intent: and
 * android-app: URLs are parsed and then narrowed to browsable matches. A non-Activity context also
 * gets NEW_TASK. The start helpers catch launch exceptions and report the result either as a
 * boolean or as a pair of success and message, which the handlers cast and log.
 */
package com.lormetix.adn.click;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.json.JsonBuilder;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.prefs.UriChecks;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.stats.ReportEvent;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public abstract class IntentUtils {
    public static final String[] TAOBAO_SCHEMES = new String[]{"tbopen://m.taobao.com", "taobao://m.taobao.com"};
    /**
     * Keys are the scheme, "://" and the authority; values are package names, loaded once from
     * remote config when the class initialises.
     */
    public static final Map packageMap = new HashMap(2);
    public static long lastLaunchTime;

    static {
        // Maps "scheme://host" prefixes to the package that should open them
        String schemeConfig = ConfigManager.getInstance().getStringOr("dphp", "",
                "{\"https://play.google.com\":\"com.android.vending\"}");
        // With the fallback string the only key is the store host, mapped to com.android.vending,
        // so strict web intents to any other host fail to build unless config adds that host.
        JSONObject json = new JsonBuilder(schemeConfig).toJson();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            packageMap.put(key, json.optString(key));
        }
        lastLaunchTime = 0;
    }

    public static Intent buildIntent(Context ctx, String url, boolean strict) {
        // A null context or empty URL gives null, which the start helpers treat as a failure.
        if (ctx == null || TextUtils.isEmpty(url)) {
            return null;
        }

        Uri uri = Uri.parse(url);
        Intent intent;

        // Strict mode changes only web URIs; other schemes still go through the branches below.
        if (strict && UriChecks.isWebUri(uri)) {
            String key = uri.getScheme() + "://" + uri.getAuthority();
            String pkg = (String) packageMap.get(key);
            if (TextUtils.isEmpty(pkg)) {
                return null;
            }
            intent = new Intent();
            intent.setData(uri);
            intent.setAction("android.intent.action.VIEW");
            intent.setPackage(pkg);
        } else if ("intent".equals(uri.getScheme())) {
            try {
                intent = restrictToBrowsable(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
            } catch (URISyntaxException e) {
                return null;
            }
        } else if ("android-app".equals(uri.getScheme())) {
            try {
                intent = restrictToBrowsable(Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME));
            } catch (URISyntaxException e) {
                return null;
            }
        } else {
            intent = new Intent();
            intent.setData(uri);
            intent.setAction("android.intent.action.VIEW");
        }

        // Starting an activity from a non-Activity context without NEW_TASK throws, so application
        // contexts get the flag.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Forces the BROWSABLE category and drops any explicit component and selector, so resolution
     * goes by action, data and category alone. It also strips the URI permission grant flags that
     * the parsed URI may have set.
     */
    private static Intent restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }

    public static Intent buildWebIntent(Context ctx, String url) {
        return buildIntent(ctx, url, true);
    }

    public static Intent buildIntentUnchecked(Context ctx, String url) {
        return buildIntent(ctx, url, false);
    }

    public static boolean startIntent(Context ctx, Intent intent) {
        if (ctx == null || intent == null) {
            return false;
        }
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Unlike startIntentWithResult, this sends the exception text as an event and returns
            // only false.
            ReportEvent errEvent = new ReportEvent(9120011);
            EventBuilder extra = new EventBuilder();
            extra.put("ot", e.toString());
            errEvent.setExtra(extra);
            EventLogger.sendEvent(errEvent);
            return false;
        }
    }

    /**
     * Returns a Pair of a Boolean and a message: (true, "") on launch, otherwise false with the
     * null-argument note or the exception text.
     */
    public static Pair startIntentWithResult(Context ctx, Intent intent) {
        if (ctx == null || intent == null) {
            return new Pair(false, "context or intent is null");
        }
        try {
            ctx.startActivity(intent);
            return new Pair(true, "");
        } catch (Exception e) {
            return new Pair(false, e.toString());
        }
    }

    public static Intent buildLaunchIntent(Context ctx, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }
        // Value 1, which is also the default, allows the lookup; any other value returns null. ctx
        // must be non-null once the lookup is allowed.
        boolean allowed = AppContextHolder.getInstance().getRemoteConfig().getInt("ecglifp", 1) == 1;
        if (allowed) {
            PackageManager pm = ctx.getPackageManager();
            // This is null when no launcher activity is found for the package.
            Intent intent = pm.getLaunchIntentForPackage(pkg);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }
        return null;
    }

    public static ResolveInfo resolveIntent(Context ctx, Intent intent) {
        if (ctx == null || intent == null) {
            return null;
        }
        PackageManager pm = ctx.getPackageManager();
        // With MATCH_DEFAULT_ONLY, only activities accepting CATEGORY_DEFAULT count. Null
        // means no activity would be started.
        return pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static Pair startActivityResult(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return new Pair(false, "activity or intent is null");
        }
        try {
            // Uses request code 0; a null activity gives false with a fixed message.
            activity.startActivityForResult(intent, 0);
            return new Pair(true, "");
        } catch (Exception e) {
            return new Pair(false, e.toString());
        }
    }
}
