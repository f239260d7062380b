/*
 * Builds margin layout params from a LayoutState, converting its width and height and copying its
 * four margins.
 */
package com.lormetix.adn.layout;

import android.view.ViewGroup;

public class LayoutParams extends ViewGroup.MarginLayoutParams {

    public LayoutParams(LayoutState state) {
        super(toLayoutParamSize(state.getWidth()), toLayoutParamSize(state.getHeight()));

        topMargin = state.getTopMargin();
        bottomMargin = state.getBottomMargin();
        leftMargin = state.getLeftMargin();
        rightMargin = state.getRightMargin();
    }

    /**
     * Maps -1 to MATCH_PARENT and -2 to WRAP_CONTENT. Every other value is returned unchanged,
     * including other negatives such as -3.
     */
    public static int toLayoutParamSize(int size) {
        if (size < 0) {
            if (size == -1) {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }

            if (size == -2) {
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        return size;
    }
}
