/*
 * Reads the AppsFlyer device UID by reflection from the AppsFlyerLib singleton and returns it as a
 * Pair of the UID and a numeric code. It first tries the no-argument getAppsFlyerUID and, if that
 * is absent, tries the Context overload with a null context.
 */
package com.lormetix.adn.mmp;

import android.util.Pair;

import com.lormetix.adn.managers.localt.MMPProvider;

public class AppsFlyerProvider extends MMPProvider {
    @Override
    public String getProviderName() {
        return "AppsFlyerProvider";
    }

    @Override
    public int getProviderId() {
        return 1;
    }

    @Override
    public ProviderResult toResult(String value) {
        return new ProviderResult(1, value);
    }

    @Override
    public Pair<String, Integer> fetchId() {
        try {
            Class<?> afClass;
            Object instance;
            try {
                afClass = Class.forName("com.appsflyer.AppsFlyerLib");
                java.lang.reflect.Method getInstance = afClass.getMethod("getInstance");
                instance = getInstance.invoke(null);
                // A null singleton returns both elements null, the same as an unexpected
                // exception.
                if (instance == null) {
                    return new Pair<>(null, null);
                }
            } catch (ClassNotFoundException e) {
                // These codes match the direct read in AdjustIdProvider: 1 for a missing class, 2
                // for a missing method.
                return new Pair<>(null, 1);
            } catch (NoSuchMethodException e) {
                return new Pair<>(null, 2);
            }

            // Try getAppsFlyerUID() without args first
            try {
                java.lang.reflect.Method getUid = afClass.getMethod("getAppsFlyerUID");
                String uid = (String) getUid.invoke(instance);
                return new Pair<>(uid, null);
            } catch (NoSuchMethodException e) {
                // Fallback: getAppsFlyerUID(Context)
                try {
                    java.lang.reflect.Method getUidWithCtx = afClass.getMethod("getAppsFlyerUID", android.content.Context.class);
                    // Wrapping null in an array passes one null Context argument. A bare null
                    // would be taken as an empty argument array and fail the argument-count check.
                    String uid = (String) getUidWithCtx.invoke(instance, new Object[]{null});
                    return new Pair<>(uid, null);
                } catch (NoSuchMethodException e2) {
                    // When neither overload exists, the result is code 2.
                    return new Pair<>(null, 2);
                }
            }

        } catch (Exception e) {
            // Exceptions thrown inside the invoked method, or a non-String result, end here as
            // both elements null.
            return new Pair<>(null, null);
        }
    }
}
