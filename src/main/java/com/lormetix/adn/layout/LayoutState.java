/*
 * Declares the layout inputs of a node: parent size, aspect ratio, sizes with their minimum and
 * maximum, margins and gravity, plus a dirty flag that clearDirty resets.
 */
package com.lormetix.adn.layout;

import com.lormetix.adn.expression.Attribute;
import com.lormetix.adn.node.Size;

public interface LayoutState {

    int getParentWidth();
    int getParentHeight();

    float getAspectRatio();

    int getWidth();
    int getHeight();
    int getMinWidth();
    int getMinHeight();
    int getMaxWidth();
    int getMaxHeight();

    int getLeftMargin();
    int getRightMargin();
    int getTopMargin();
    int getBottomMargin();

    int getGravity();

    boolean setParentBounds(Size bounds);
    boolean applyAttribute(String id, Attribute attribute);

    boolean isDirty();
    void clearDirty();
}
