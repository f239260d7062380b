package com.lormetix.adn.engine;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.lormetix.adn.node.NodeHost;
import com.lormetix.adn.node.Size;
import com.lormetix.adn.node.ViewNode;
import com.lormetix.adn.resource.ResourceContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The container node of a template: a FrameLayout holding its children's views. Once its size is
 * known the children's layouts are resolved against it; data pushed into it reaches them too.
 */
public class LayoutParent extends ViewNode {
    public final List<ViewNode> children = new ArrayList<>();

    @Override
    public View createView(ResourceContext context) {
        return new ContainerView(context.getContext());
    }

    @Override
    public LayoutEngine createLayout() {
        return new LayoutEngine(this, view);
    }

    public void addChild(ViewNode child) {
        // The cast holds because createView always makes a ContainerView, a FrameLayout. The child
        // is listed before its view is attached, then asked to lay out again.
        children.add(child);
        ((FrameLayout) view).addView(child.getView());
        child.notifyLayoutChanged();
    }

    /**
     * Children with sizes relative to this container are laid out again.
     */
    public void setBounds(int width, int height) {
        Size bounds = new Size(width, height, host.getState(), host.getStatus());
        for (ViewNode child : children) {
            // Only children whose setParentBounds returns true are laid out again; the others keep
            // their layout.
            if (child.getDynamicProps().setParentBounds(bounds)) child.notifyLayoutChanged();
        }
    }

    @Override
    public void applyData(JSONObject data) {
        // The container takes the data first, then each child in order, all with the same object.
        super.applyData(data);
        for (ViewNode child : children) child.applyData(data);
    }

    @Override
    public void clear() {
        // Children are cleared before the container, the reverse of applyData.
        for (ViewNode child : children) child.clear();
        super.clear();
    }

    public static class ContainerView extends FrameLayout implements NodeHost {
        public LayoutParent node;

        public ContainerView(Context context) {
            super(context);
        }

        @Override
        public void setViewNode(ViewNode node) {
            // A node that isn't a LayoutParent throws ClassCastException.
            this.node = (LayoutParent) node;
        }

        @Override
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Size changes before setViewNode have no node and pass no bounds.
            if (node != null) node.setBounds(width, height);
        }

        @Override
        public void onVisibilityChanged(View changedView, int visibility) {
            // changedView may be this view or an ancestor; either is passed on.
            if (node != null) node.notifyStateChanged(changedView, visibility);
        }
    }

    public static class Factory implements NodeProvider {
        @Override
        public ViewNode getNode() {
            // A new container on every call.
            return new LayoutParent();
        }
    }
}
