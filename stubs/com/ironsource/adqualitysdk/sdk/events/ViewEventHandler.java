// Stand-in for the ad-quality SDK's com.ironsource.adqualitysdk.sdk.events.ViewEventHandler, the base that
// ViewEventReporter extends: the raw view events the SDK's view hooks deliver and the typed events they become.
// Only the methods ViewEventReporter overrides. Not the vendor's code.
package com.ironsource.adqualitysdk.sdk.events;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

public abstract class ViewEventHandler {
    public abstract void onTouchEvent(JSONObject event, Object view, Object activity);

    public abstract void onKeyEvent(JSONObject event, Object view, Object activity);

    public abstract void onScrollEvent(JSONObject event, Object view, Object scrollEvent, Object activity);

    public abstract void onLongPressEvent(JSONObject event, Object view, Object activity);

    public abstract void onFocusEvent(JSONObject event, Object view, Object focusEvent, Object activity);

    public abstract void onHoverEvent(JSONObject event, Object view, Object activity);

    public abstract void onDragEvent(JSONObject event, Object view, Object activity);

    public abstract void onMotionEvent(JSONObject event, Object view, Object motionEvent, Object activity);

    public abstract void onViewTap(JSONObject event, View view, Activity activity);

    public abstract void onViewLongTap(JSONObject event, View view, Activity activity);

    public abstract void onViewDrag(JSONObject event, View view, Activity activity);

    public abstract void onViewScroll(JSONObject event, View view, Object scrollEvent, Activity activity);

    public abstract void onViewHover(JSONObject event, View view, Activity activity);

    public abstract void onViewFocus(JSONObject event, View view, Object focusEvent, Activity activity);

    public abstract void onViewMotion(JSONObject event, View view, Object motionEvent, Activity activity);

    public abstract void onViewTouch(JSONObject event, View view, Activity activity);
}
