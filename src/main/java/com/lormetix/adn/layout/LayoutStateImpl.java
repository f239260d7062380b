/*
 * Stores layout attributes as ValueRule fields and resolves them against the latest parent bounds
 * each time a getter is called. applyAttribute maps a recognized id to one field and marks the
 * state dirty. For rules it also records whether the new rule is relative or computed.
 * setParentBounds replaces the bounds and returns that record. Unset rules resolve to 0.
 */
package com.lormetix.adn.layout;

import com.lormetix.adn.expression.Attribute;
import com.lormetix.adn.expression.AttributeParser;
import com.lormetix.adn.attr.ValueRule;
import com.lormetix.adn.node.Size;

import org.json.JSONObject;

public class LayoutStateImpl implements LayoutState {

    public ValueRule widthRule;
    public ValueRule heightRule;

    public float aspectRatio;

    public ValueRule leftMarginRule;
    public ValueRule rightMarginRule;
    public ValueRule topMarginRule;
    public ValueRule bottomMarginRule;

    public ValueRule maxWidthRule;
    public ValueRule maxHeightRule;
    public ValueRule minWidthRule;
    public ValueRule minHeightRule;

    /**
     * Stays -1 until an id "13" attribute is applied.
     */
    public int gravity = -1;

    /**
     * Zero-sized until setParentBounds is called, so rules resolved before then see empty bounds.
     */
    public Size parentBounds = new Size(0, 0, 0, 0);
    /**
     * Only ever turns from false to true; replacing a relative rule with a fixed one does not
     * clear it.
     */
    public boolean hasRelativeRule;
    /**
     * Set by each accepted applyAttribute call and reset only by clearDirty.
     */
    public boolean dirty;

    public final boolean setParentBounds(Size bounds) {
        this.parentBounds = bounds;
        return hasRelativeRule;
    }

    final public int getLeftMargin() {
        // A missing rule gives 0 without resolving, here and in the other margin and min/max
        // getters.
        return (leftMarginRule == null) ? 0 : leftMarginRule.resolve(parentBounds);
    }

    final public int getRightMargin() {
        return (rightMarginRule == null) ? 0 : rightMarginRule.resolve(parentBounds);
    }

    final public int getTopMargin() {
        return (topMarginRule == null) ? 0 : topMarginRule.resolve(parentBounds);
    }

    final public int getBottomMargin() {
        return (bottomMarginRule == null) ? 0 : bottomMarginRule.resolve(parentBounds);
    }

    final public int getMinWidth() {
        return (minWidthRule == null) ? 0 : minWidthRule.resolve(parentBounds);
    }

    final public int getMinHeight() {
        return (minHeightRule == null) ? 0 : minHeightRule.resolve(parentBounds);
    }

    final public int getMaxWidth() {
        // With no rule the maximum is 0, the same value as an unset minimum.
        return (maxWidthRule == null) ? 0 : maxWidthRule.resolve(parentBounds);
    }

    final public int getMaxHeight() {
        return (maxHeightRule == null) ? 0 : maxHeightRule.resolve(parentBounds);
    }

    final public int getGravity() {
        return gravity;
    }

    public int getParentWidth() {
        return parentBounds.getWidth();
    }

    public int getParentHeight() {
        return parentBounds.getHeight();
    }

    final public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Unlike the margin getters, width and height go through resolveSize, which keeps the -1 and
     * -2 markers.
     */
    final public int getWidth() {
        return resolveSize(widthRule);
    }

    final public int getHeight() {
        return resolveSize(heightRule);
    }

    final public boolean isDirty() {
        return dirty;
    }

    final public void clearDirty() {
        dirty = false;
    }

    /**
     * Returns false and leaves the dirty flag untouched for an unknown id. A known id overwrites
     * any earlier rule for the same field.
     */
    public boolean applyAttribute(String id, Attribute attr) {
        switch (id) {
            case "3":
                widthRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || widthRule.isRelative() || widthRule.isComputed();
                break;
            case "4":
                heightRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || heightRule.isRelative() || heightRule.isComputed();
                break;
            case "46":
                // Aspect ratio is stored as a plain float and does not affect hasRelativeRule.
                aspectRatio = attr.getFloat(new JSONObject[0]);
                break;
            case "6":
                rightMarginRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || rightMarginRule.isRelative() || rightMarginRule.isComputed();
                break;
            case "5":
                leftMarginRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || leftMarginRule.isRelative() || leftMarginRule.isComputed();
                break;
            case "7":
                topMarginRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || topMarginRule.isRelative() || topMarginRule.isComputed();
                break;
            case "8":
                bottomMarginRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || bottomMarginRule.isRelative() || bottomMarginRule.isComputed();
                break;
            case "78":
                minWidthRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || minWidthRule.isRelative() || minWidthRule.isComputed();
                break;
            case "79":
                minHeightRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || minHeightRule.isRelative() || minHeightRule.isComputed();
                break;
            case "76":
                maxWidthRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || maxWidthRule.isRelative() || maxWidthRule.isComputed();
                break;
            case "77":
                maxHeightRule = attr.getRule();
                hasRelativeRule = hasRelativeRule || maxHeightRule.isRelative() || maxHeightRule.isComputed();
                break;
            case "13":
                // Gravity is parsed once here rather than resolved on each getter call.
                gravity = AttributeParser.parseGravity(attr);
                break;
            default:
                return false;
        }

        dirty = true;
        return true;
    }

    // Negative sizes other than -1 (match parent) and -2 (wrap content) resolve to 0.
    public final int resolveSize(ValueRule size) {
        if (size == null) {
            return 0;
        }

        int value = (int) size.getValue();
        if (value < 0) {
            if (value == -1 || value == -2) {
                return value;
            }

            return 0;
        }

        // Non-negative raw values are resolved against the parent bounds and clamped at 0, so a
        // rule whose raw value is 10 but resolves to -4 yields 0.
        return Math.max(size.resolve(parentBounds), 0);
    }
}
