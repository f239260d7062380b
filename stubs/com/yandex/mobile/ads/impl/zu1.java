// Stand-in for the obfuscated ad-SDK type com.yandex.mobile.ads.impl.zu1 (the SDK's environment module), as
// MediationInitializer2 uses it: only stored and handed to qx0.a. Not the vendor's code.
package com.yandex.mobile.ads.impl;

public class zu1 {
}
