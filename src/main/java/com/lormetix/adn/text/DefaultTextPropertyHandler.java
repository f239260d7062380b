/*
 * Applies parsed text properties to the node's NodeTextView. Each setter casts the node's view and
 * forwards to the TextView API. createView builds that view from the resource context, and
 * createLayout pairs it with a MeasureHandler. The nested Factory hands out new handler instances
 * when nodes are created.
 */
package com.lormetix.adn.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.lormetix.adn.node.ViewNode;
import com.lormetix.adn.resource.ResourceContext;

public class DefaultTextPropertyHandler extends TextPropertyHandler {
    @Override
    public void setText(CharSequence s) {
        setTextInternal(s);
    }

    @Override
    public void setGravity(int prop) {
        ((NodeTextView) view).setGravity(prop);
    }

    @Override
    public void setTextSize(int prop) {
        ((NodeTextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, prop);
    }

    @Override
    public void setTypefaceStyle(int prop) {
        // The low two bits pick the style: 1 is bold, 2 is italic and 3 is both, while 0 leaves
        // the current typeface unchanged.
        switch (prop & 3) {
            default:
                break;
            case 1:
                ((NodeTextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
            case 2:
                ((NodeTextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                break;
            case 3:
                ((NodeTextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                break;
        }

        // Bit 4 adds strike-through and bit 8 adds underline; for example, prop 13 gives bold plus
        // both lines.
        int flags = (prop & 4) != 0 ?
                Paint.STRIKE_THRU_TEXT_FLAG : 0;

        flags |= (prop & 8) != 0 ?
                Paint.UNDERLINE_TEXT_FLAG : 0;

        // The new flags are ORed into the paint's existing flags, so these decorations can be
        // added here but are never removed.
        if (flags != 0) {
            Paint paint = ((NodeTextView) view).getPaint();
            flags |= paint.getFlags();
            paint.setFlags(flags);
        }
    }

    @Override
    public void setTextColor(int prop) {
        ((NodeTextView) view).setTextColor(prop);
    }

    /**
     * Text beyond the line limit is cut, with an ellipsis at the end.
     */
    @Override
    public void setMaxLines(int prop) {
        ((NodeTextView) view).setMaxLines(prop);
        ((NodeTextView) view).setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void setAutoSizeEnabled(boolean autoSize) {
        // Disabling just turns auto-size off. Enabling sets uniform mode and then replaces the
        // defaults with a 12 to 400 px range in 1 px steps.
        int flag = (autoSize) ? TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM : TextView.AUTO_SIZE_TEXT_TYPE_NONE;
        ((NodeTextView) view).setAutoSizeTextTypeWithDefaults(flag);
        // The configuration call turns uniform auto-size on, so it is made only when enabling.
        if (autoSize)
            ((NodeTextView) view).setAutoSizeTextTypeUniformWithConfiguration(12, 400, 1,
                    TypedValue.COMPLEX_UNIT_PX );
    }

    @Override
    public boolean applyUniformAutoSize(int[] value) {
        // Expects {min, max, step} in dp. It rejects a non-positive min or step, min at or above
        // max, or a step wider than the range. For example, {12, 30, 2} passes, but {12, 14, 3}
        // fails because 3 exceeds 2.
        if(value == null || value.length != 3 || value[0] <= 0 || value[2] <= 0 || value[0] >= value[1] || value[2] > value[1] - value[0]) {
            return false;
        }

        int flag = TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM;
        ((NodeTextView) view).setAutoSizeTextTypeWithDefaults(flag);
        ((NodeTextView) view).setAutoSizeTextTypeUniformWithConfiguration(value[0], value[1], value[2],
                TypedValue.COMPLEX_UNIT_DIP );

        // The return value tells the caller whether uniform sizing is now active.
        return true;
    }

    @Override
    public NodeTextView createView(ResourceContext rc) {
        return new NodeTextView(rc.getContext());
    }

    @Override
    public MeasureHandler createLayout() {
        return new MeasureHandler(this, (NodeTextView) view);
    }

    @Override
    public void refreshOnTouch(int[] value) {
        // Four values are read as dx, dy, radius and colour and applied as a shadow layer; any
        // other length is ignored.
        if(value != null && value.length == 4) {
            ((NodeTextView) view).setShadowLayer(value[2], value[0], value[1], value[3]);
        }
    }

    //called to set text.
    public final void setTextInternal(CharSequence s) {
        ((NodeTextView) view).setText(s);
    }

    @Override
    public void setMarqueeEnabled(boolean marquee) {
        ((NodeTextView) view).setMeasureWithoutWidth(marquee);
    }

    public static class Factory implements ViewNode.NodeProvider {
        @Override
        public ViewNode getNode() {
            return new DefaultTextPropertyHandler();
        }
    }
}
