// Stand-in for the obfuscated ad-SDK type com.yandex.mobile.ads.impl.bz0 (one mediation network's adapter data),
// as MediationInitializer2 and the stand-ins beside it use it: the adapter's class name and the network's
// parameters; nothing here reads the five further settings. Not the vendor's code.
package com.yandex.mobile.ads.impl;

import java.util.Collections;
import java.util.Map;

public class bz0 {
    private final String adapterClassName;
    private final Map<String, String> networkData;

    public bz0(String adapterClassName, Map<String, String> networkData, Object setting3, Object setting4,
            Object setting5, Object setting6, Object setting7) {
        this.adapterClassName = adapterClassName;
        this.networkData = networkData != null ? networkData : Collections.<String, String>emptyMap();
    }

    /** The adapter's class name. */
    public String d() {
        return adapterClassName;
    }

    /** The network's parameters, handed to the adapter's initializer. */
    public Map<String, String> i() {
        return networkData;
    }
}
