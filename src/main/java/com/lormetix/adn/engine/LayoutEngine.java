package com.lormetix.adn.engine;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lormetix.adn.layout.LayoutParams;
import com.lormetix.adn.layout.LayoutState;
import com.lormetix.adn.layout.LayoutStateImpl;
import com.lormetix.adn.node.ViewNode;

/**
 * Lays out a node's view from the node's layout state: its size, margins and gravity become the
 * view's layout params (margins set through setMargin take the place of the state's), padding set
 * through setPadding goes to the view. The states of a container's children are created here.
 */
public class LayoutEngine {
    public final ViewNode node;
    public final View view;
    public int[] margin;
    public int[] padding;

    public LayoutEngine(ViewNode node, View view) {
        this.node = node;
        this.view = view;
    }

    /**
     * Each call gives a new LayoutStateImpl.
     */
    public LayoutState createState(View view) {
        return new LayoutStateImpl();
    }

    public void update() {
        // Params go on first, so the layout pass that requestLayout schedules sees them.
        applyConstraints();
        view.requestLayout();
    }

    public void setMargin(int value) {
        setMargin(new int[]{value});
    }

    /**
     * One value for every side, or left, top, right and bottom; other lengths are ignored.
     */
    public void setMargin(int[] values) {
        // A null or wrongly sized array keeps the previous margin. The array is kept, not copied,
        // so later changes to it show on the next apply.
        if (values != null && (values.length == 1 || values.length == 4)) margin = values;
    }

    public void setPadding(int value) {
        setPadding(new int[]{value});
    }

    public void setPadding(int[] values) {
        if (values != null && (values.length == 1 || values.length == 4)) padding = values;
    }

    public int getWidth() {
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    /**
     * Existing margin layout params (a container's) are updated in place.
     */
    public void applyConstraints() {
        LayoutState state = node.getDynamicProps();
        LayoutParams target = new LayoutParams(state);
        ViewGroup.LayoutParams current = view.getLayoutParams();
        // Reusing the existing params keeps fields the parent's type adds, such as a FrameLayout
        // gravity; a view with none or plain params gets target instead.
        ViewGroup.MarginLayoutParams params = current instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) current : target;
        params.width = target.width;
        params.height = target.height;
        // Each side takes the setMargin value if one is set, else the state's; with {8} all four
        // sides get 8.
        params.setMargins(side(margin, 0, target.leftMargin), side(margin, 1, target.topMargin),
                side(margin, 2, target.rightMargin), side(margin, 3, target.bottomMargin));
        // A negative gravity means the state sets none, so the current gravity stays.
        if (params instanceof FrameLayout.LayoutParams && state.getGravity() >= 0) {
            ((FrameLayout.LayoutParams) params).gravity = state.getGravity();
        }
        view.setLayoutParams(params);
        // Without setPadding the view keeps its own padding.
        if (padding != null) {
            view.setPadding(side(padding, 0, 0), side(padding, 1, 0), side(padding, 2, 0), side(padding, 3, 0));
        }
        // Marked clean only after params and padding are in place.
        state.clearDirty();
    }

    public static int side(int[] values, int index, int fallback) {
        // One value answers every index; with four, 0 to 3 are left, top, right, bottom. setMargin
        // and setPadding let no other length through.
        return values == null ? fallback : values[values.length == 1 ? 0 : index];
    }

    /**
     * The specs the view is measured with.
     */
    public Pair<Integer, Integer> getMeasureSpecs(int widthSpec, int heightSpec) {
        // The base adjustSpecs passes both specs through unchanged.
        return adjustSpecs(node.getDynamicProps(), widthSpec, heightSpec);
    }

    public Pair adjustSpecs(LayoutState state, int widthSpec, int heightSpec) {
        return new Pair<>(widthSpec, heightSpec);
    }

    /**
     * The size the view is to have instead of the one it measured, or null to keep that.
     */
    public Pair<Integer, Integer> getMeasuredSize(int widthSpec, int heightSpec) {
        Pair<Integer, Integer> measured = new Pair<>(view.getMeasuredWidth(), view.getMeasuredHeight());
        Pair result = adjustMeasured(widthSpec, heightSpec, measured, measured.first, measured.second, node.getDynamicProps());
        // Compared by identity: only a different Pair overrides, and the base adjustMeasured
        // returns measured itself, so this gives null.
        return result == measured ? null : result;
    }

    public Pair adjustMeasured(int widthSpec, int heightSpec, Pair measured, int width, int height, LayoutState state) {
        return measured;
    }
}
