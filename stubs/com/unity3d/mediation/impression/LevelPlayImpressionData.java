// Stand-in for the LevelPlay SDK: written for this project from the calls its code makes, not the vendor's code.
package com.unity3d.mediation.impression;

public final class LevelPlayImpressionData {
    private final String mediationAdUnitId;
    private final Double revenue;
    private final String adNetwork;
    private final String placement;
    private final String creativeId;
    private final String precision;

    public LevelPlayImpressionData(String mediationAdUnitId, Double revenue, String adNetwork, String placement,
                                   String creativeId, String precision) {
        this.mediationAdUnitId = mediationAdUnitId;
        this.revenue = revenue;
        this.adNetwork = adNetwork;
        this.placement = placement;
        this.creativeId = creativeId;
        this.precision = precision;
    }

    public String getMediationAdUnitId() {
        return mediationAdUnitId;
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getPlacement() {
        return placement;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getPrecision() {
        return precision;
    }
}
