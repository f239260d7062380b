// Stand-in for the LevelPlay SDK: written for this project from the calls its code makes, not the vendor's code.
package com.unity3d.mediation;

public final class LevelPlayAdInfo {
    private final String adUnitId;
    private final Double revenue;
    private final String adNetwork;
    private final String creativeId;
    private final String precision;
    private final String country;

    public LevelPlayAdInfo(String adUnitId, Double revenue, String adNetwork, String creativeId, String precision,
                           String country) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
        this.adNetwork = adNetwork;
        this.creativeId = creativeId;
        this.precision = precision;
        this.country = country;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getPrecision() {
        return precision;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return "LevelPlayAdInfo{" + adUnitId + ", revenue=" + revenue + ", network=" + adNetwork + ", country=" + country + "}";
    }
}
