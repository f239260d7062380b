// Stand-in for the obfuscated ad-SDK type com.yandex.mobile.ads.impl.ny0 (mediation params parser), as
// MediationInitializer2 and the stand-ins beside it call it: b() gives an adapter's name (its class's simple
// name), or null when the data names no class. Not the vendor's code.
package com.yandex.mobile.ads.impl;

public class ny0 {
    public String b(bz0 adapterData) {
        String className = adapterData.d();
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
