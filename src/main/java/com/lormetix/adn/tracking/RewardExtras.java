/*
 * Copies a reward count and an item name from a caller's map into the ad's extra JSON. This
 * happens only when the placement's config switch is 1 and the map is non-null. A value of the
 * wrong type is skipped on its own, and JSON put failures are ignored.
 */
package com.lormetix.adn.tracking;

import java.util.Map;

import org.json.JSONException;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.config.ConfigManager;

public abstract class RewardExtras {

    public static void addRewardExtras(AdItem ad,Map extras){
        int rewardVideoSwitch= ConfigManager.getInstance().getIntOr("skcre",ad.getPlacementId(),0);
        if(rewardVideoSwitch==1&&extras!=null){
            Object rewardCount = extras.get("reward_count");
            Object rewardItem = extras.get("reward_item");

            if(rewardCount instanceof Integer){
                int count=(int)rewardCount;
                try{
                    ad.getExtraJson().put("reward_count",count);
                }catch (JSONException e){
                }
            }
            if(rewardItem instanceof String){
                String itemname=(String)rewardItem;
                try{
                    ad.getExtraJson().put("reward_item",itemname);
                }catch (JSONException e){
                }
            }
        }
    }

}
