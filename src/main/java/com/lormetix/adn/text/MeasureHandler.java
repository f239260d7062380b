/*
 * Layout engine for text nodes. When the node's dynamic state is dirty, it copies the positive
 * width and height limits onto the text view before the base constraints run. Measure specs and
 * measured sizes pass through unchanged.
 */
package com.lormetix.adn.text;

import android.util.Pair;

import com.lormetix.adn.layout.LayoutState;
import com.lormetix.adn.engine.LayoutEngine;
import com.lormetix.adn.node.ViewNode;

public class MeasureHandler extends LayoutEngine {
    public MeasureHandler(ViewNode node, NodeTextView view) {
        super(node, view);
    }

    @Override
    public void applyConstraints() {
        LayoutState state = node.getDynamicProps();
        if (state.isDirty()) {
            int lp = state.getMaxWidth();
            // A zero or negative limit counts as unset and leaves the view's current value in
            // place.
            if(lp > 0) {
                ((NodeTextView) view).setMaxWidth(lp);
            }
            lp = state.getMinWidth();
            if(lp > 0) {
                ((NodeTextView) view).setMinWidth(lp);
            }
            lp = state.getMinHeight();
            if(lp > 0) {
                ((NodeTextView) view).setMinHeight(lp);
            }
            lp = state.getMaxHeight();
            if(lp > 0) {
                ((NodeTextView) view).setMaxHeight(lp);
            }
        }

        super.applyConstraints();
    }

    @Override
    public Pair adjustMeasured(int wSpec, int hSpec, Pair measured, int wSize, int hSize, LayoutState state) {
        return measured;
    }

    @Override
    public Pair adjustSpecs(LayoutState state, int wSpec, int hSpec) {
        // The specs are not altered, so the text view measures against whatever constraints the
        // parent passes in.
        return new Pair<>(wSpec, hSpec);
    }
}
