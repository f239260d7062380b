// Stand-in for the obfuscated ad-SDK type com.yandex.mobile.ads.impl.qk (bidding data), as MediationInitializer2
// calls it: d() the mediation data (placements of bidding networks, may be null), c() the ad formats with their
// mediation networks. The nested types stand in for types that the code reaches without naming them.
// Not the vendor's code.
package com.yandex.mobile.ads.impl;

import java.util.List;
import java.util.Map;

public class qk {
    private final MediationData mediationData;
    private final List<Format> formats;

    public qk(MediationData mediationData, List<Format> formats) {
        this.mediationData = mediationData;
        this.formats = formats;
    }

    public MediationData d() {
        return mediationData;
    }

    public List<Format> c() {
        return formats;
    }

    public static class MediationData {
        private final List<Placement> placements;

        public MediationData(List<Placement> placements) {
            this.placements = placements;
        }

        public List<Placement> e() {
            return placements;
        }
    }

    public static class Placement {
        private final List<Network> networks;

        public Placement(List<Network> networks) {
            this.networks = networks;
        }

        public List<Network> e() {
            return networks;
        }
    }

    /** A bidding network: its adapter's class name and its parameters. */
    public static class Network {
        private final String adapterClassName;
        private final Map<String, String> networkData;

        public Network(String adapterClassName, Map<String, String> networkData) {
            this.adapterClassName = adapterClassName;
            this.networkData = networkData;
        }

        public String d() {
            return adapterClassName;
        }

        public Map<String, String> e() {
            return networkData;
        }
    }

    public static class Format {
        private final List<bz0> networks;

        public Format(List<bz0> networks) {
            this.networks = networks;
        }

        public List<bz0> f() {
            return networks;
        }
    }
}
