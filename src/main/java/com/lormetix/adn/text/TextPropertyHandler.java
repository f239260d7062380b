/*
 * Maps attribute keys to abstract text setters. applyRule tries handleAttribute first and falls
 * back to the base ViewNode rule only for keys it does not recognise. Concrete subclasses such as
 * DefaultTextPropertyHandler implement the setters on a real view.
 */
package com.lormetix.adn.text;

import com.lormetix.adn.expression.Attribute;
import com.lormetix.adn.expression.AttributeParser;
import com.lormetix.adn.node.ViewNode;

public abstract class TextPropertyHandler extends ViewNode {
    public boolean uniformAutoSize = false;

    @Override
    public boolean applyRule(String property, Attribute attr) {
        return handleAttribute(property, attr) || super.applyRule(property, attr);
    }

    public final boolean handleAttribute(String property, final Attribute attr) {
        switch (property) {
            case "71": {
                setText(attr.toString());
            } break;
            case "14": {
                setGravity(AttributeParser.parseGravity(attr));
            } break;
            case "72": {
                int textSize = attr.getInt();
                setTextSize(textSize);
            } break;
            case "74": {
                setTypefaceStyle(attr.getInt());
            } break;
            case "73": {
                // setTextColor runs when the parser reports a value through the callback, resolved
                // against the node's palette.
                AttributeParser.parseColor(attr, this.getResourceContext().getPalette(), new AttributeParser.IntCallback() {
                    @Override
                    public void onValue(int value) {
                        setTextColor(value);
                    }
                });
            } break;
            case "75": {
                int prop = attr.getInt();
                setMaxLines(prop);
            } break;
            case "70": {
                // Once a valid uniform configuration has been applied, this on/off key is skipped
                // so it cannot overwrite that configuration, which makes the order of keys matter.
                if(uniformAutoSize) break;

                // Only the lowest bit counts, so 3 enables auto-size and 2 disables it.
                boolean prop = (attr.getInt() & 1) == 1;
                setAutoSizeEnabled(prop);
            } break;
            case "80": {
                // A rejected array sets the flag back to false, which lets the plain auto-size key
                // take effect again.
                uniformAutoSize = applyUniformAutoSize(AttributeParser.toIntArray(attr));
            } break;
            case "enableMarquee": {
                setMarqueeEnabled(attr.getInt() == 1);
            } break;
            // Returning false for unknown keys lets applyRule pass them on to the base class.
            default:
                return false;
        }

        return true;
    }

    public abstract void setText(CharSequence s);
    public abstract void setGravity(int prop);
    public abstract void setTextSize(int prop);
    public abstract void setTypefaceStyle(int prop);
    public abstract void setTextColor(int prop);
    public abstract void setMaxLines(int prop);
    public abstract void setAutoSizeEnabled(boolean autoSize);

    public abstract boolean applyUniformAutoSize(int[] value);

    //measure without a width limit, for marquee text.
    public abstract void setMarqueeEnabled(boolean marquee);
}
