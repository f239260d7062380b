package com.ironsource.adqualitysdk.sdk.events;

import android.app.Activity;
import android.graphics.Color;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Arrays;

import org.json.JSONObject;

final class ViewEventReporter extends ViewEventHandler {

    private AdEventTracker adEventTracker;
    private boolean isTrackingOnly;
    // Substitution grid used by decode()
    private static char[] cipherTable = {};
    // Counters that drive the opaque branch predicates
    private static int branchCounter = 1;
    private static int branchFlag;
    private static char gridSize = '\u0006';

    ViewEventReporter(AdEventTracker adEventTracker, boolean isTrackingOnly) {
        this.adEventTracker = adEventTracker;
        this.isTrackingOnly = isTrackingOnly;
    }

    @Override
    public final void onTouchEvent(final JSONObject jsonObject, final Object view, final Object activity) {
        int i2 = branchCounter + 89;
        branchFlag = i2 % 128;
        onViewTouch(jsonObject, (View) view, (Activity) activity);
        int i4 = branchFlag + 49;
        branchCounter = i4 % 128;
        if (i4 % 2 == 0) {
            throw null;
        }
    }

    @Override
    public final void onKeyEvent(final JSONObject jsonObject, final Object view, final Object activity) {
        int i2 = branchFlag + 23;
        branchCounter = i2 % 128;
        onViewLongTap(jsonObject, (View) view, (Activity) activity);
        int i4 = branchFlag + 115;
        branchCounter = i4 % 128;
    }

    @Override
    public final void onScrollEvent(final JSONObject jsonObject, final Object view, final Object scrollEvent,
            final Object activity) {
        int i2 = branchFlag + 35;
        branchCounter = i2 % 128;
        onViewScroll(jsonObject, (View) view, scrollEvent, (Activity) activity);
        int i4 = branchFlag + 113;
        branchCounter = i4 % 128;
    }

    @Override
    public final void onLongPressEvent(final JSONObject jsonObject, final Object view, final Object activity) {
        int i2 = branchCounter + 45;
        branchFlag = i2 % 128;
        int i3 = i2 % 2;
        onViewDrag(jsonObject, (View) view, (Activity) activity);
        if (i3 != 0) {
            throw null;
        }
    }

    @Override
    public final void onFocusEvent(final JSONObject jsonObject, final Object view, final Object focusEvent,
            final Object activity) {
        int i2 = branchCounter + 95;
        branchFlag = i2 % 128;
        int i3 = i2 % 2;
        onViewFocus(jsonObject, (View) view, focusEvent, (Activity) activity);
        if (i3 != 0) {
            ((ViewEventReporter) null).superHashCode();
            throw null;
        }
        int i4 = branchFlag + 5;
        branchCounter = i4 % 128;
    }

    @Override
    public final void onHoverEvent(final JSONObject jsonObject, final Object view, final Object activity) {
        int i2 = branchCounter + 87;
        branchFlag = i2 % 128;
        int i3 = i2 % 2;
        onViewHover(jsonObject, (View) view, (Activity) activity);
        if (i3 != 0) {
            int i4 = 47 / 0;
        }
        int i4 = branchCounter + 5;
        branchFlag = i4 % 128;
    }

    @Override
    public final void onDragEvent(final JSONObject jsonObject, final Object view, final Object activity) {
        int i2 = branchCounter + 93;
        branchFlag = i2 % 128;
        int i3 = i2 % 2;
        onViewTap(jsonObject, (View) view, (Activity) activity);
        if (i3 != 0) {
            int i4 = 87 / 0;
        }
    }

    @Override
    public final void onMotionEvent(final JSONObject jsonObject, final Object view, final Object motionEvent,
            final Object activity) {
        int i2 = branchCounter + 103;
        branchFlag = i2 % 128;
        onViewMotion(jsonObject, (View) view, motionEvent, (Activity) activity);
        int i4 = branchFlag + 99;
        branchCounter = i4 % 128;
        if (i4 % 2 == 0) {
            int i5 = 4 / 0;
        }
    }

    @Override
    public final void onViewTap(final JSONObject jsonObject, final View view, final Activity activity) {
        int i2 = branchCounter + 45;
        branchFlag = i2 % 128;
        if (i2 % 2 != 0) {
            reportEvent(decode("", (byte) (35 - View.MeasureSpec.getSize(1)),
                    KeyEvent.normalizeMetaState(0) + 87).intern(), jsonObject, view, null, activity);
        } else {
            reportEvent(decode("", (byte) (View.MeasureSpec.getSize(0) + 71),
                    KeyEvent.normalizeMetaState(0) + 11).intern(), jsonObject, view, null, activity);
        }
        int i3 = branchCounter + 71;
        branchFlag = i3 % 128;
    }

    @Override
    public final void onViewLongTap(final JSONObject jsonObject, final View view, final Activity activity) {
        int i2 = branchFlag + 101;
        branchCounter = i2 % 128;
        reportEvent(decode("",
                (byte) (113 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)),
                (ViewConfiguration.getTapTimeout() >> 16) + 16).intern(), jsonObject, view, null, activity);
        int i4 = branchCounter + 33;
        branchFlag = i4 % 128;
        if (i4 % 2 != 0) {
            ((ViewEventReporter) null).superHashCode();
            throw null;
        }
    }

    @Override
    public final void onViewDrag(final JSONObject jsonObject, final View view, final Activity activity) {
        int i2 = branchFlag + 23;
        branchCounter = i2 % 128;
        if (i2 % 2 == 0) {
            reportEvent(decode("",
                    (byte) TextUtils.indexOf("", "", 1), View.resolveSize(0, 0) * 7).intern(), jsonObject, view, null,
                    activity);
        } else {
            reportEvent(decode("",
                    (byte) TextUtils.indexOf("", "", 0), View.resolveSize(0, 0) + 12).intern(), jsonObject, view, null,
                    activity);
        }
        int i3 = branchFlag + 91;
        branchCounter = i3 % 128;
    }

    @Override
    public final void onViewScroll(final JSONObject jsonObject, final View view, final Object scrollEvent,
            final Activity activity) {
        int i2 = branchCounter + 1;
        branchFlag = i2 % 128;
        if (i2 % 2 != 0) {
            reportEvent(decode("", (byte) (124 >> TextUtils.getOffsetAfter("", 0)),
                    54 >> TextUtils.getOffsetBefore("", 1)).intern(), jsonObject, view, scrollEvent, activity);
        } else {
            reportEvent(decode("", (byte) (TextUtils.getOffsetAfter("", 0) + 56),
                    TextUtils.getOffsetBefore("", 0) + 9).intern(), jsonObject, view, scrollEvent, activity);
        }
        int i3 = branchCounter + 39;
        branchFlag = i3 % 128;
    }

    @Override
    public final void onViewHover(final JSONObject jsonObject, final View view, final Activity activity) {
        int i2 = branchFlag + 125;
        branchCounter = i2 % 128;
        if (i2 % 2 == 0) {
            reportEvent(decode("",
                    (byte) (66 << ViewConfiguration.getJumpTapTimeout() / 80), 101 % TextUtils.indexOf("", "")).intern(),
                    jsonObject, view, null, activity);
            return;
        }
        reportEvent(decode("",
                (byte) (28 - (ViewConfiguration.getJumpTapTimeout() >> 16)), TextUtils.indexOf("", "") + 8).intern(),
                jsonObject, view, null, activity);
    }

    @Override
    public final void onViewFocus(JSONObject jsonObject, View view, Object focusEvent, Activity activity) {
        int i2 = branchFlag + 75;
        branchCounter = i2 % 128;
        float scrollFriction = ViewConfiguration.getScrollFriction();
        reportEvent(decode("",
                (byte) (6 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)), Color.argb(0, 0, 0, 0) + 15)
                .intern(), jsonObject, view, focusEvent, activity);
        int i4 = branchFlag + 85;
        branchCounter = i4 % 128;
    }

    @Override
    public final void onViewMotion(JSONObject jsonObject, View view, Object motionEvent, Activity activity) {
        int i2 = branchCounter + 107;
        branchFlag = i2 % 128;
        if (i2 % 2 != 0) {
            reportEvent(decode("",
                    (byte) ((byte) KeyEvent.getModifierMetaStateMask() * 17), 16777236 >> Color.rgb(1, 0, 0)).intern(),
                    jsonObject, view, motionEvent, activity);
        } else {
            reportEvent(decode("",
                    (byte) (111 - (byte) KeyEvent.getModifierMetaStateMask()), Color.rgb(0, 0, 0) + 16777236).intern(),
                    jsonObject, view, motionEvent, activity);
        }
        int i3 = branchCounter + 95;
        branchFlag = i3 % 128;
        if (i3 % 2 != 0) {
            ((ViewEventReporter) null).superHashCode();
            throw null;
        }
    }

    @Override
    public final void onViewTouch(JSONObject jsonObject, View view, Activity activity) {
        int i2 = branchCounter + 73;
        branchFlag = i2 % 128;
        reportEvent(decode("", (byte) (161 - AndroidCharacter.getMirror('0')),
                10 - MotionEvent.axisFromString("")).intern(), jsonObject, view, null, activity);
        int i4 = branchFlag + 123;
        branchCounter = i4 % 128;
        if (i4 % 2 == 0) {
            ((ViewEventReporter) null).superHashCode();
            throw null;
        }
    }

    private void reportEvent(String eventName, JSONObject jsonObject, View view,
                   Object viewEvent, Activity activity) {
        AdEventTracker.access$46300(this.adEventTracker,
                new StringBuilder()
                .append(decode("",
                (byte) (47 - View.MeasureSpec.getMode(0)), Color.red(0) + 15).intern()).append(eventName).toString(),
                this.isTrackingOnly, false, Arrays.asList(jsonObject, view, viewEvent, activity));
        int i2 = branchFlag + 115;
        branchCounter = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 27 / 0;
        }
    }

    // Decodes an obfuscated string by digraph substitution over the character grid
    private static String decode(String encoded, byte offset, int length) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        String result;
        synchronized (DecoderState.lock) {
            char[] table = cipherTable;
            char size = gridSize;
            char[] output = new char[length];
            if (length % 2 != 0) {
                length--;
                output[length] = (char) (source[length] - offset);
            }
            if (length > 1) {
                DecoderState.index = 0;
                while (DecoderState.index < length) {
                    DecoderState.firstChar = source[DecoderState.index];
                    DecoderState.secondChar = source[DecoderState.index + 1];
                    if (DecoderState.firstChar == DecoderState.secondChar) {
                        output[DecoderState.index] = (char) (DecoderState.firstChar - offset);
                        output[DecoderState.index + 1] = (char) (DecoderState.secondChar - offset);
                    } else {
                        DecoderState.firstRow = DecoderState.firstChar / size;
                        DecoderState.firstColumn = DecoderState.firstChar % size;
                        DecoderState.secondRow = DecoderState.secondChar / size;
                        DecoderState.secondColumn = DecoderState.secondChar % size;
                        if (DecoderState.firstColumn == DecoderState.secondColumn) {
                            DecoderState.firstRow = (DecoderState.firstRow + size - 1) % size;
                            DecoderState.secondRow = (DecoderState.secondRow + size - 1) % size;
                            int firstIndex = DecoderState.firstRow * size + DecoderState.firstColumn;
                            int secondIndex = DecoderState.secondRow * size + DecoderState.secondColumn;
                            output[DecoderState.index] = table[firstIndex];
                            output[DecoderState.index + 1] = table[secondIndex];
                        } else if (DecoderState.firstRow == DecoderState.secondRow) {
                            DecoderState.firstColumn = (DecoderState.firstColumn + size - 1) % size;
                            DecoderState.secondColumn = (DecoderState.secondColumn + size - 1) % size;
                            int firstIndex = DecoderState.firstRow * size + DecoderState.firstColumn;
                            int secondIndex = DecoderState.secondRow * size + DecoderState.secondColumn;
                            output[DecoderState.index] = table[firstIndex];
                            output[DecoderState.index + 1] = table[secondIndex];
                        } else {
                            int firstIndex = DecoderState.firstRow * size + DecoderState.secondColumn;
                            int secondIndex = DecoderState.secondRow * size + DecoderState.firstColumn;
                            output[DecoderState.index] = table[firstIndex];
                            output[DecoderState.index + 1] = table[secondIndex];
                        }
                    }
                    DecoderState.index += 2;
                }
            }
            result = new String(output);
        }
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
