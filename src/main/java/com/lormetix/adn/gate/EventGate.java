package com.lormetix.adn.gate;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The values a node draws with, as its attributes set them: flag is the background colour, painted
 * before the view with the layout value as its corner radius; hidden, the int array, the args and
 * the touch values are kept for the node. Each update says whether the value changed. Decorators
 * added here draw after it.
 */
public class EventGate implements DrawDecorator {
    public int flag;
    public int layout;
    public int hidden;
    public int[] intArray;
    public Object[] args;
    public int[] touch;
    public final List<DrawDecorator> decorators = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public boolean updateFlag(int value) {
        // Each update reports a change and always stores the new value.
        boolean changed = flag != value;
        flag = value;
        return changed;
    }

    public boolean updateLayout(int value) {
        boolean changed = layout != value;
        layout = value;
        return changed;
    }

    public boolean updateHidden(int value) {
        boolean changed = hidden != value;
        hidden = value;
        return changed;
    }

    public boolean updateIntArray(int[] value) {
        // Arrays.equals treats two nulls as equal, and null as unequal to an empty array.
        boolean changed = !Arrays.equals(intArray, value);
        intArray = value;
        return changed;
    }

    public boolean updateArgs(Object[] value) {
        boolean changed = !Arrays.equals(args, value);
        args = value;
        return changed;
    }

    public boolean updateTouch(int[] value) {
        boolean changed = !Arrays.equals(touch, value);
        touch = value;
        return changed;
    }

    public void addDecorator(DrawDecorator decorator) {
        // Equal decorators are added once; they draw in the order added.
        if (!decorators.contains(decorator)) decorators.add(decorator);
    }

    @Override
    public void beforeDraw(Canvas canvas, int width, int height) {
        // Colour 0 is fully transparent, so no background is drawn. layout gives both corner
        // radii: 0 draws square corners.
        if (flag != 0) {
            paint.setColor(flag);
            canvas.drawRoundRect(0, 0, width, height, layout, layout, paint);
        }
        // Decorators' beforeDraw runs after the background, so they draw on top of it.
        for (DrawDecorator decorator : decorators) decorator.beforeDraw(canvas, width, height);
    }

    @Override
    public void afterDraw(Canvas canvas, int width, int height) {
        for (DrawDecorator decorator : decorators) decorator.afterDraw(canvas, width, height);
    }
}
