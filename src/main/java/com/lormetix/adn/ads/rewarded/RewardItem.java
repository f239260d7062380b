package com.lormetix.adn.ads.rewarded;

/**
 * The reward a rewarded ad grants: what ({@code reward_item}) and how much ({@code reward_count}).
 */
public class RewardItem {
    public final String type;
    /**
     * Stored as given; zero or negative amounts are not rejected here.
     */
    public final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
