package com.lormetix.adn.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * The steps of the Activity an ad is shown in, as the ad's parts hear them. Each has an empty
 * body, so a part overrides only the steps it cares about.
 */
public interface LifecycleListener {
    /**
     * The only step that is given the Activity; a part that needs it later must keep it from here.
     */
    default void onBeforeCreate(Activity activity, Bundle savedInstanceState) {
    }

    default void onAfterCreate(Bundle savedInstanceState) {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onDestroy() {
    }
}
