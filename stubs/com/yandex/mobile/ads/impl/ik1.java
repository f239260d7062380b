// Stand-in for the obfuscated ad-SDK type com.yandex.mobile.ads.impl.ik1 (prefetched mediation network mapper),
// as MediationInitializer2 uses it: created and stored, nothing called. Not the vendor's code.
package com.yandex.mobile.ads.impl;

public class ik1 {
}
