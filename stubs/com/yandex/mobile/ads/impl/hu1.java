// Stand-in for the obfuscated ad-SDK type com.yandex.mobile.ads.impl.hu1 (the SDK configuration), as
// MediationInitializer2 calls it: l() the bidding data (may be null), Z() whether bidding networks are
// initialized, h0() whether mediation networks are. Not the vendor's code.
package com.yandex.mobile.ads.impl;

public class hu1 {
    private final qk biddingData;
    private final boolean biddingNetworksInitEnabled;
    private final boolean mediationNetworksInitEnabled;

    public hu1(qk biddingData, boolean biddingNetworksInitEnabled, boolean mediationNetworksInitEnabled) {
        this.biddingData = biddingData;
        this.biddingNetworksInitEnabled = biddingNetworksInitEnabled;
        this.mediationNetworksInitEnabled = mediationNetworksInitEnabled;
    }

    public qk l() {
        return biddingData;
    }

    public boolean Z() {
        return biddingNetworksInitEnabled;
    }

    public boolean h0() {
        return mediationNetworksInitEnabled;
    }
}
