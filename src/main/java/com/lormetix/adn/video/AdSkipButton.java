package com.lormetix.adn.video;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A control on an ad: a word in white on a dark, half-transparent box ("Skip" unless told
 * otherwise).
 */
public class AdSkipButton extends TextView {
    public AdSkipButton(Context context) {
        this(context, "Skip");
    }

    public AdSkipButton(Context context, String text) {
        super(context);
        setText(text);
        setTextColor(Color.WHITE);
        // ARGB: alpha 0x99 is about 60% opaque, over black.
        setBackgroundColor(0x99000000);
        setGravity(Gravity.CENTER);
        // 8 dp in pixels, e.g. 24 at density 3; the sides get twice that.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(2 * pad, pad, 2 * pad, pad);
    }
}
