/*
 * TextView hosted by a ViewNode. The node supplies the layout engine used during measurement and
 * an optional decorator wrapped around drawing. It also receives visibility changes and background
 * colour requests. setText and setTypeface catch IndexOutOfBoundsException; for text, a retry pads
 * metric-affecting spans with spaces.
 */
package com.lormetix.adn.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.MetricAffectingSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.lormetix.adn.gate.DrawDecorator;
import com.lormetix.adn.engine.LayoutEngine;
import com.lormetix.adn.node.NodeHost;
import com.lormetix.adn.node.ViewNode;

public class NodeTextView extends TextView implements NodeHost {
    public ViewNode viewNode;

    //measure without a width limit, for marquee text.
    public boolean measureWithoutWidth;

    public NodeTextView(Context context) {
        super(context);
        getPaint().setAntiAlias(true);
        setIncludeFontPadding(false);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            super.setText(text, type);
        } catch (IndexOutOfBoundsException ex) {
            // The retry adds spaces around metric-affecting spans, and it handles only Spanned
            // text.
            setTextWithSpacing(text, type);
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        try {
            // Index errors from the typeface change are caught here, so they do not reach the
            // caller.
            super.setTypeface(tf);
        } catch (IndexOutOfBoundsException ex) {}
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour is handed to the node instead of being set on the view, which requires
        // viewNode to be set.
        viewNode.refreshOnFlag(color);
    }

    @Override
    public void setViewNode(ViewNode viewNode) {
        this.viewNode = viewNode;
    }

    @Override
    public void draw(Canvas canvas) {
        DrawDecorator decorator = (viewNode != null) ? viewNode.getEventFilter() : null;
        // The size is read once, so both decorator hooks get the same width and height.
        int width = 0, height = 0;
        if(decorator != null) {
            width = getWidth();
            height = getHeight();
            decorator.beforeDraw(canvas, width, height);
        }

        super.draw(canvas);

        if(decorator != null) {
            decorator.afterDraw(canvas, width, height);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // viewNode must be set before measuring; without a layout engine, standard TextView
        // measurement applies.
        LayoutEngine layout = viewNode.getLayout();

        if (layout == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Spec 0 means UNSPECIFIED with size 0, which lets the text take its full natural width.
        if(measureWithoutWidth) {
            //doesn't tell about max width here, so we can see full dimensions of the text.
            widthMeasureSpec = 0;
        }

        Pair<Integer,Integer> dim = layout.getMeasureSpecs(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(dim.first, dim.second);

        // The engine may override the result, but only the size parts of the returned specs are
        // used, and null keeps the TextView's own measurement.
        dim = layout.getMeasuredSize(widthMeasureSpec, heightMeasureSpec);
        if (dim != null) {
            super.setMeasuredDimension(MeasureSpec.getSize(dim.first),
                    MeasureSpec.getSize(dim.second));
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        if (viewNode != null) {
            viewNode.notifyStateChanged(changedView, visibility);
        }
    }

    public final void setTextWithSpacing(CharSequence sequence, BufferType type) {
        if(!(sequence instanceof Spanned)) {
            return;
        }

        Spanned spannable = (Spanned) sequence;
        // Edits go to a copy, and span positions are re-read from it each time because earlier
        // inserts shift later offsets.
        SpannableStringBuilder input = new SpannableStringBuilder(spannable);
        int len = spannable.length();
        // adding spaces before and after metric-affecting spans.
        MetricAffectingSpan[] spans = spannable.getSpans(0, len, MetricAffectingSpan.class);
        if(spans == null || spans.length <= 0) {
            super.setText(input, type);
            return;
        }

        for(MetricAffectingSpan s : spans) {
            int f = input.getSpanStart(s);
            // At the start of the text, f - 1 is -1, which counts as not a space, so a space is
            // still inserted there.
            if(isNotSpaceAt(input, f - 1)) {
                input.insert(f, " ");
            }
            f = input.getSpanEnd(s);
            if(isNotSpaceAt(input, f)) {
                input.insert(f, " ");
            }
        }

        super.setText(input, type);
    }

    public final boolean isNotSpaceAt(CharSequence chars, int at) {
        // Positions outside the text count as non-space, so spans at either edge still get
        // padding.
        return at < 0 || at >= chars.length() || chars.charAt(at) != ' ';
    }

    public void setMeasureWithoutWidth(boolean marquee) {
        measureWithoutWidth = marquee;
    }
}
