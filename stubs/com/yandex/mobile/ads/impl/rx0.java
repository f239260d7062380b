// Stand-in for the obfuscated ad-SDK type com.yandex.mobile.ads.impl.rx0 (mediation adapter mapper), as
// MediationInitializer2 calls it: a() keeps the adapters that name a class, each class once, in order.
// Not the vendor's code.
package com.yandex.mobile.ads.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class rx0 {
    private final ny0 paramsParser;

    public rx0(ny0 paramsParser) {
        this.paramsParser = paramsParser;
    }

    public List<bz0> a(List<bz0> adapters) {
        List<bz0> mapped = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (bz0 adapter : adapters) {
            if (paramsParser.b(adapter) != null && seen.add(adapter.d())) {
                mapped.add(adapter);
            }
        }
        return mapped;
    }
}
