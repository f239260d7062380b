/*
 * Image loading is enabled only for an item with a non-empty image URL whose placement has the
 * config value 1 under this key; the default of 0 leaves it off.
 */
package com.lormetix.adn.imaging;

import android.text.TextUtils;
import android.widget.ImageView;

import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.ad.AdItem;

public abstract class ImageLoadHelper {
    public static boolean isEnabled(AdItem imageContainer) {
        return imageContainer != null &&
                !TextUtils.isEmpty(imageContainer.getImageUrl()) &&
                AppContextHolder.getInstance().getConfig().getIntOr("te_oalca", imageContainer.getPlacementId(), 0) == 1;
    }

    public static void applyPlaceholder(ImageView view, int typeField, boolean hasNative, boolean useNative) {
    }
}
