package com.lormetix.adn.resource;

import android.view.View;

/**
 * Updates a node's view from the template resource with the given id.
 */
public interface ViewUpdater {
    /**
     * The view takes its values from the template resource named by resourceId.
     */
    void update(View view, int resourceId);
}
