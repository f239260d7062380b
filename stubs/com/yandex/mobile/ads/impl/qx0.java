// Stand-in for the obfuscated ad-SDK type com.yandex.mobile.ads.impl.qx0 (mediated adapter initializer provider),
// as MediationInitializer2 calls it: a() loads the adapter class that the data names and gives it when it is an
// AdapterInitializer, else null. AdapterInitializer stands in for the adapters' initializer type, which the code
// never names. Not the vendor's code.
package com.yandex.mobile.ads.impl;

import android.content.Context;

import com.quarilin.ads.mediation.base.initialize.MediatedAdapterInitializationResult;

import java.util.Map;

public class qx0 {
    /** What a mediation network's adapter implements to be initialized. */
    public interface AdapterInitializer {
        MediatedAdapterInitializationResult initialize(Context context, Map<String, String> networkData);
    }

    private final ny0 paramsParser;

    public qx0(ny0 paramsParser) {
        this.paramsParser = paramsParser;
    }

    public AdapterInitializer a(Context context, bz0 adapterData, zu1 sdkEnvironmentModule) {
        if (paramsParser.b(adapterData) == null) {
            return null;
        }
        try {
            Object adapter = Class.forName(adapterData.d()).getDeclaredConstructor().newInstance();
            return adapter instanceof AdapterInitializer ? (AdapterInitializer) adapter : null;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
