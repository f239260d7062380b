/*
 * Base node that owns one Android view and drives it from configuration and incoming JSON data.
 * Setup runs through applyConfig (rules, sequences, expressions, bindings, listener keys), setHost
 * and setParent, initView (view, layout engine, layout state) and attach. applyData then feeds
 * each JSON object to the rule handlers, sequence steps, array bindings and expressions. Evaluated
 * results are cached in values and routed by bindNamed, which tries the action switch, then the
 * layout state, then the state store; a single layout update follows any change. The event gate
 * collects drawing inputs and the view is redrawn only when the gate reports a change, while
 * visibility states are combined with ancestors to notify state listeners.
 */
package com.lormetix.adn.node;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.lormetix.adn.resource.ResourceContext;
import com.lormetix.adn.resource.ViewUpdater;
import com.lormetix.adn.sequence.SequenceController;
import com.lormetix.adn.sequence.SequenceStep;
import com.lormetix.adn.config.JsonArrayListener;
import com.lormetix.adn.config.NodeConfig;
import com.lormetix.adn.config.RuleConfig;
import com.lormetix.adn.config.SequenceConfig;
import com.lormetix.adn.expression.AttributeParser;
import com.lormetix.adn.expression.Attribute;
import com.lormetix.adn.expression.BindingValue;
import com.lormetix.adn.expression.DataBinding;
import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.expression.ValueFactory;
import com.lormetix.adn.gate.DrawDecorator;
import com.lormetix.adn.gate.EventGate;
import com.lormetix.adn.rule.ClickRule;
import com.lormetix.adn.rule.RuleRenderer;
import com.lormetix.adn.binding.BindingHub;
import com.lormetix.adn.bridge.JsonEventListener;
import com.lormetix.adn.bridge.WebBridge;
import com.lormetix.adn.engine.LayoutEngine;
import com.lormetix.adn.engine.LayoutParent;
import com.lormetix.adn.layout.LayoutState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base class for view nodes in the ADN runtime.
 * Handles view lifecycle, layout parsing, data binding, rule engine, and state management.
 */
public abstract class ViewNode implements JsonEventListener {
    /**
     * Set through setHost and passed to each rule and sequence step when they are bound in
     * applyConfig; it also supplies the template context, settings, tracker, and the state and
     * status used when dimensions are resolved.
     */
    public WebBridge host;
    public LayoutParent parent;
    public int visibilityState = 0;           // Visibility state: 0 shown, 1 invisible, 2 gone
    public boolean hidden = false;            // True if node is hidden (visibility gone)
    /**
     * Starts at -1 until setDepth assigns a value; within this class only getDepth reads it.
     */
    public int depth = -1;
    public int zOrder;
    /**
     * Set once the camera distance has been scaled, so repeated X or Y camera rotations do not
     * multiply it again.
     */
    public boolean cameraDistanceSet = false;
    public String nodeName;                   // Node identifier
    public View view;
    // Last resolved state reported to the state listeners
    public int currentState = -1;

    public LayoutEngine layout;
    /**
     * Layout state built by resolveLayout during initView; applyRule and bindNamed read it, so
     * they need initView to have run first.
     */
    public LayoutState dynamicProps;
    public JsonArrayListener[] ruleKeys;      // Rule keys for dynamic bindings
    public final NodeLifecycle lifecycle = new NodeLifecycle(this);    // Lifecycle operations

    // Data bindings related
    public Map bindings;       // binding config from ADN
    public Map expressions;    // Expression definitions from ADN
    public Map attributeBindings;    // data bindings keyed by their listener
    public final Map values = new HashMap(); // binding name -> binding value evaluated according Expression


    // State management
    public StateStore stateStore = new StateStore();

    // Event and gate management
    public final EventGate eventGate = new EventGate();
    /**
     * Created lazily by addStateListener; while it is null, notifyStateChanged reports nothing.
     */
    public List stateListeners;

    public RuleRenderer renderer;
    public SequenceController sequenceController;
    /**
     * Starts as an empty list so the loop in applyData works when no sequences are configured;
     * bindSequences replaces it.
     */
    public List observers = Collections.emptyList();
    public ChildListener childListener;
    public NodeCallback nodeCallback;
    /**
     * Holds the ClickRule instances built from the config rules; two is only the initial capacity.
     */
    public final List ruleBehaviors = new ArrayList(2);


    public interface StateListener {
        void onStateChanged(ViewNode node, int oldState, int newState);
    }

    public interface NodeProvider {
        ViewNode getNode();
    }

    public interface ChildListener {
        void onSequenceChanged(ViewNode owner, SequenceStep task);
    }

    // abstract method
    public abstract View createView(ResourceContext context);
    public abstract LayoutEngine createLayout();
    /**
     * Does nothing by default; subclasses override it to react to actions.
     */
    public void handleAction(final NodeAction action) {}
    /**
     * Padding and margin come straight from the config, then each config attribute is routed
     * through bindNamed; a layout update is requested here only while values is empty, and once
     * values exist, applyData and bindValue are the ones that request updates.
     */
    public void updateConfig(NodeConfig config) {
        if(config != null) {
            layout.setMargin(config.margin);
            layout.setPadding(config.padding);
            bindExpressions(config);
            if(this.values.size() == 0) {
                notifyLayoutChanged();
            }
        }
    }
    /**
     * Final and empty; initView calls it between creating the view and creating the layout engine.
     */
    public final void onCreate() {}
    @Override
    public void onEvent(final String event, final JSONObject data) {    }

    public StateStore getStateStore() {
        return this.stateStore;
    }

    public final LayoutParent getParent() {
        return parent;
    }

    public WebBridge getHost() {
        return host;
    }

    public final int getVisibilityState() {
        return visibilityState;
    }


    /**
     * Returns null when there is no view, the view is not shown, or no part of it is visible;
     * otherwise the visible rectangle is shifted into screen coordinates.
     */
    public Rect getScreenRect() {
        final View view = getView();
        if (view != null && view.isShown()) {
            final Rect rect = new Rect();
            boolean isVisible = view.getGlobalVisibleRect(rect);
            if (!isVisible) { // not visible
                return null;
            }

            final int[] location = new int[2];
            view.getLocationOnScreen(location);            // absolute position

            final int[] windowLocation = new int[2];
            view.getLocationInWindow(windowLocation);    // position relative to window

            // The difference between screen and window positions is the window's own offset; for
            // example a view at screen y 300 and window y 200 has its top and bottom moved down by
            // 100.
            int diff = location[0] - windowLocation[0];
            if (diff != 0) {
                rect.right += diff;
                rect.left += diff;
            }

            diff = location[1] - windowLocation[1];
            if (diff != 0) {
                rect.bottom += diff;
                rect.top += diff;
            }
            return rect;
        }
        return null;
    }

    public void attach() {
        // Registers the rule keys stored by applyConfig with the host settings, so applyConfig and
        // setHost must come first.
        host.getSettings().register(ruleKeys, this);
        if (lifecycle != null) lifecycle.onAttach();
    }

    /**
     * Builds the view from the host template context, so setHost should precede this; the new view
     * is cast to NodeHost and linked back to this node, so createView must return a view
     * implementing NodeHost.
     */
    public void initView() {
        ResourceContext context = getResourceContext();
        this.view = this.createView(context);
        ((NodeHost)view).setViewNode(this);
        // internal initialization
        this.onCreate();
        // Created before resolveLayout because that call falls back to this engine when the node
        // has no parent.
        this.layout = this.createLayout();
        // resolve layout
        this.dynamicProps = this.resolveLayout(view);
        // Flagged only at the end, once the view, layout engine and layout state are all in place.
        this.lifecycle.setViewCreated(true);
    }

    /**
     * With a parent, the state comes from the parent's layout engine, otherwise from this node's
     * own engine; both read the view field rather than the argument.
     */
    public LayoutState resolveLayout(final View view) {
        if(this.parent != null) {
            return this.parent.getLayout().createState(this.view);
        }
        return this.layout.createState(this.view);
    }

    public final void invalidateView() {
        final View view = getView();
        if(view == null) {
            return;
        }
        view.invalidate();
    }

    public final ResourceContext getResourceContext() {
        // Null when no host is set; bindText and dispatchResourceUpdate check for that before
        // using it.
        return this.host == null ? null : this.host.getTemplate();
    }

    public boolean isReady() {
        return this.lifecycle.isReady();
    }

    public final boolean isVisible() {
        // Looks only at this node's own state; hidden and ancestor states are combined separately
        // in resolveState.
        return this.visibilityState == 0;
    }

    public void notifyLayoutChanged() {
        this.layout.update();
    }

    public void setHost(WebBridge host) {
        this.host = host;
    }

    public final void setParent(LayoutParent parent) {
        // A null parent is ignored, leaving any earlier parent in place; otherwise the lifecycle
        // is told about the new parent too.
        if(parent == null) {
            return;
        }
        this.parent = parent;
        this.lifecycle.setParent(parent);
    }

    public void applyConfig(NodeConfig config) {
        // Rule keys are only stored here; attach registers them with the host settings later.
        this.nodeName = config.name;
        this.lifecycle.applyConfig(config);
        // Initialize rule->behavior definitions
        this.initRuleBehaviors(config);
        // create sequence steps
        this.bindSequences(config.sequences);
        // create binding exprs
        this.initExpressions(config);
        // attribute bindings
        this.bindings = config.bindings;
        // event listener
        this.ruleKeys = config.listeners;
    }

    // create rule behaviors
    public final void initRuleBehaviors(NodeConfig config) {
        final RuleConfig[] ruleConfigs = config.rules;
        if(ruleConfigs == null) {
            return;
        }
        // Reapplying a config replaces earlier rule behaviors instead of appending; the old ones
        // are released first, as clear() does.
        if(!this.ruleBehaviors.isEmpty()) {
            // The list is raw, so it is cast; every element added below is a ClickRule.
            for(ClickRule handler : (List<ClickRule>)this.ruleBehaviors) {
                handler.release();
            }
            this.ruleBehaviors.clear();
        }

        for(RuleConfig ruleConfig : ruleConfigs) {
            this.ruleBehaviors.add(new ClickRule(ruleConfig));
        }
        // Binding happens in a second pass, after every rule of this config has been constructed.
        for(ClickRule handler : (List<ClickRule>)this.ruleBehaviors) {
            handler.bind(this.host, this);
        }
    }

    public final void bindSequences(SequenceConfig[] arr) {
        // A null array keeps the existing steps; otherwise the list is replaced rather than
        // appended to, and each step is bound to the host and node once all are created.
        if(arr == null)
            return;

        // Sequence task registration
        this.observers = new ArrayList(arr.length);
        for(SequenceConfig config : arr) {
            this.observers.add(new SequenceStep(config));
        }
        for(SequenceStep task : (List<SequenceStep>)this.observers) {
            task.bind(this.host, this);
        }
    }

    // create expressions
    public final void initExpressions(NodeConfig config) {
        // The map is rebuilt on each call and stores the result of copy() rather than the config's
        // own instance; a missing or empty expression map leaves earlier expressions untouched.
        Map exprs = config.expressions;
        int length = exprs == null?0:exprs.size();
        if(length > 0) {
            this.expressions = new HashMap(length);
            for(Object o:config.expressions.entrySet()) {
                Map.Entry entry = (Map.Entry)o;
                String name = (String)entry.getKey();
                Expression expr = ((Expression)entry.getValue()).copy();
                this.expressions.put(name, expr);
                // With the binding hub enabled, each expression is also registered with the host
                // tracker under its name, which requires a host.
                if(BindingHub.isEnabled()) {
                    this.host.getTracker().bindString(this, expr, name);
                }
            }
        }
    }

    public final void bindExpressions(final NodeConfig config) {
        // Routes each static attribute from the config through bindNamed, the same path that
        // evaluated values take.
        if(config == null || config.attributes == null || config.attributes.isEmpty()) {
            return;
        }
        for(Object o:config.attributes.entrySet()) {
            final Map.Entry e = ((Map.Entry)o);
            final String name = (String)e.getKey();
            final Attribute item = (Attribute)e.getValue();
            bindNamed(name, item);
        }
    }

    public final void redrawView() {
        final View targetView = getView();
        // Views flagged willNotDraw skip onDraw, so the flag is cleared before invalidating; this
        // lets gate changes show even on containers that normally draw nothing.
        if(targetView != null && targetView.willNotDraw()) {
            targetView.setWillNotDraw(false);
        }
        this.invalidateView();
    }


    public int getZOrder() {
        return this.zOrder;
    }

    public DrawDecorator getEventFilter() {
        return this.eventGate;
    }

    public void setNodeCallback(NodeCallback callback) {
        this.nodeCallback = callback;
        // Setting the callback retries renderer creation, which also needs the node to be ready
        // and to have rules.
        this.initRenderer();
    }

    public List getBehaviors() {
        return this.ruleBehaviors;
    }

    public int getDepth() {
        return this.depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public LayoutEngine getLayout() {
        return this.layout;
    }

    public LayoutState getDynamicProps() {
        return this.dynamicProps;
    }

    public NodeLifecycle getLifecycle() {
        return this.lifecycle;
    }

    public int getLayoutWidth() {
        return this.layout.getWidth();
    }

    public int getLayoutHeight() {
        return this.layout.getHeight();
    }

    public View getView() {
        return this.view;
    }

    public final void setLayoutPadding(int value) {
        final LayoutEngine layout = this.layout;
        if(layout != null) {
            layout.setPadding(value);
        }
    }

    public final void setLayoutMargin(int value) {
        final LayoutEngine layout = this.layout;
        if(layout != null) {
            layout.setMargin(value);
        }
    }

    /**
     * Applies incoming JSON data to all listeners and expressions.
     * @param data JSON object containing the data to apply.
     */
    public void applyData(final JSONObject data) {
        // skip in case of invalid data
        if(data == null || data.length() <= 0 || this.lifecycle.interceptData(data) || !this.isReady()) {
            return;
        }

        // notify all of the rule handlers
        for(final ClickRule handler : (List<ClickRule>)this.ruleBehaviors) {
            // Rule handlers and sequence steps see every accepted data object, whether or not any
            // expression result changes.
            handler.onData(data);
        }

        // notify the sequence steps
        for(SequenceStep task:(List<SequenceStep>)this.observers) {
            task.onData(data);
        }

        // update data bindings
        this.bindDataBindings(data);

        // Array bindings were already refreshed above, even when the node has no expressions.
        if(this.expressions == null || this.expressions.size() == 0) {
            return;
        }

        // On the first pass, with nothing cached, every non-null result is applied without
        // comparison; later, only results that differ from the cache are applied, e.g. a cached 5
        // followed by 5 is skipped while 6 replaces it.
        boolean initial = this.values.size() == 0;
        boolean changed = false;
        for(Object o:this.expressions.entrySet()) {
            final Map.Entry entry = (Map.Entry)o;
            final Object newValue = ((Expression)entry.getValue()).evaluate(new JSONObject[]{data});
            // any invalid result will be skipped
            if(newValue == null) {
                continue;
            }
            final BindingValue value = ValueFactory.toValue(newValue);
            final String name = (String)entry.getKey();
            if(!initial && value.equals(this.values.get(name))) {
                continue;
            }
            this.values.put(name, value);
            this.bindNamed(name, value);
            changed = true;
        }

        // One layout update covers all expressions changed by this data object.
        if(changed) {
            this.notifyLayoutChanged();
        }
    }

    /**
     * Binds a value to a named attribute or state, then updates layout if changed.
     * @param name      Name of the attribute or state.
     * @param newValue  Value to bind.
     */
    public void bindValue(final String name, final Object newValue) {
        // basic check
        if(newValue == null)
            return;

        // The value is cached before the intercept and readiness checks, so a value that arrives
        // early is remembered for reapplyValues, while an identical later call returns at the
        // equality check.
        final BindingValue value = ValueFactory.toValue(newValue);
        // ignore if new value is the same
        if(value.equals(this.values.get(name))) {
            return;
        }
        this.values.put(name, value);
        // When intercepted or not yet ready, nothing is bound and no layout update runs.
        if(this.lifecycle.interceptValue(name, value) || !this.isReady()) {
            return;
        }

        this.bindNamed(name, value);
        this.notifyLayoutChanged();
    }

    public void bindText(String text) {
        ResourceContext context = getResourceContext();
        // Empty text or a missing context does nothing; otherwise the text is resolved to an int
        // through the context resolver and given to the gate's flag, with a redraw only when the
        // flag changed.
        if(!TextUtils.isEmpty(text) && context != null) {
            final BindingValue value = ValueFactory.toValue(text);
            AttributeParser.resolveInt(value, context.getResolver(), new AttributeParser.IntCallback() {
                @Override
                public void onValue(int action) {
                    if(eventGate.updateFlag(action)) {
                        redrawView();
                    }
                }
            });
        }
    }

    public void clear() {
        // Tears down in place, lifecycle first, then drops the view, layout, cached values,
        // callbacks and controllers and releases rule handlers and expressions; the expressions
        // map and rule list keep their entries after release.
        this.lifecycle.clear();

        this.view = null;
        this.layout = null;
        this.values.clear();
        // A new store replaces the old one rather than clearing it, so anything still holding the
        // old instance keeps its contents.
        this.stateStore = new StateStore();
        this.nodeCallback = null;
        this.renderer = null;
        int len = this.ruleBehaviors == null?0:this.ruleBehaviors.size();
        for(int i = 0; i < len; ++i) {
            ClickRule handler = (ClickRule) this.ruleBehaviors.get(i);
            if(handler != null) {
                handler.release();
            }
        }
        this.childListener = null;
        this.sequenceController = null;
        this.stateListeners = null;
        // clear bindings
        if(this.expressions != null && this.expressions.size() > 0) {
            for (Object o : this.expressions.entrySet()) {
                final Map.Entry entry = (Map.Entry)o;
                Expression expr = (Expression)entry.getValue();
                expr.release();
            }
        }
    }

    // re-applies all evaluated binding values and updates the layout
    public void reapplyValues() {
        // Replays every cached value through bindNamed and then requests one layout update; with
        // an empty cache nothing happens.
        if(this.values.size() > 0) {
            for(Object o:this.values.entrySet()) {
                final Map.Entry entry = (Map.Entry)o;
                bindNamed((String)entry.getKey(), (Attribute)entry.getValue());
            }
            notifyLayoutChanged();
        }
    }

    // applies the attribute bindings of the node config
    public void applyBindings() {
        // Missing or empty bindings do nothing; unlike reapplyValues, no layout update is
        // requested here.
        if(this.bindings == null || this.bindings.size() <= 0) {
            return;
        }
        for(Object o:this.bindings.entrySet()) {
            final Map.Entry entry = (Map.Entry)o;
            bindNamed((String)entry.getKey(), (Attribute)entry.getValue());
        }
    }


    public boolean applyRule(String bindingName, final Attribute binding) {
        // Uses the layout state's current width and height as the reference size for dimension
        // keys; being public and non-final, it can be overridden to handle more keys before the
        // shared switch.
        return this.applyAction(bindingName, binding, this.dynamicProps.getWidth(), this.dynamicProps.getHeight());
    }

    public final boolean bindNamed(String name, final Attribute binding) {
        // The first handler that accepts the name wins, in the order action switch, layout state,
        // state store; the result is false only when none of them took it.
        return this.applyRule(name, binding) || this.dynamicProps.applyAttribute(name, binding) || this.stateStore.applyAttribute(name, binding);
    }
    public final boolean applyAction(String action, final Attribute binding, int width, int height) {
        // A recognized key returns true even when its value was dropped, such as a null pair or
        // array, while any other key returns false so bindNamed falls through.
        switch(action) {
            case "15": this.setVisibility(binding.getInt()); break;
            case "16": this.refreshOnFlag(AttributeParser.toInt(binding)); break;
            case "17": this.setAlpha(binding.getFloat(new JSONObject[0])); break;
            // Dimension keys resolve against a Size built from the given width and height plus the
            // host's state and status, so a host must be set.
            case "18": this.refreshOnLayout(binding.getDimension().resolve(new Size(width, height, getHost().getState(), getHost().getStatus()))); break;
            case "19": this.bindAction(binding); break;
            case "20": this.refreshOnArgs(AttributeParser.toArgs(binding, new Size(width, height, getHost().getState(), getHost().getStatus()))); break;
            case "26": this.dispatchResourceUpdate(binding.getInt()); break;
            case "37": this.bindArgs(binding); break;
            case "40": this.setPivotX(binding.getDimension().resolve(new Size(width, height, getHost().getState(), getHost().getStatus()))); break;
            case "41": this.setPivotY(binding.getDimension().resolve(new Size(width, height, getHost().getState(), getHost().getStatus()))); break;
            case "42": this.setRotation(binding.getFloat(new JSONObject[0])); break;
            // Only stores the order value; no view call is made.
            case "45": this.zOrder = binding.getInt(); break;
            case "47": this.bindText(binding.toString()); break;
            case "48":
                // A pair may carry a null component, which setTranslation and setScale treat as
                // leaving that axis unchanged.
                Pair pair = AttributeParser.toTranslation(binding);
                if(pair != null) this.setTranslation(((Float)pair.first), ((Float)pair.second));
                break;
            case "49":
                pair = AttributeParser.toScale(binding);
                if(pair != null) this.setScale(((Float)pair.first), ((Float)pair.second));
                break;

            case "65": this.setRotationXWithCamera(binding.getFloat(new JSONObject[0])); break;
            case "66": this.setRotationYWithCamera(binding.getFloat(new JSONObject[0])); break;
            case "67": this.setRotation(AttributeParser.toFloat(binding, new Size(width, height, getHost().getState(), getHost().getStatus()))); break;

            case "81":
                int[] arr = AttributeParser.toIntArray(binding);
                // Margin and padding change the layout engine directly; they take effect on the
                // next layout update, such as the one applyData or bindValue requests.
                if(arr != null) this.layout.setMargin(arr);
                break;
            case "82":
                arr = AttributeParser.toIntArray(binding);
                if(arr != null) this.layout.setPadding(arr);
                break;

            // Stores the binding's string form as the view tag, only when a view exists.
            case "viewTag":
                View targetView = this.getView();
                if (targetView != null) {
                    targetView.setTag(binding.toString());
                }
                break;
            default:
                return false;
        }
        return true;
    }

    public void refreshOnIntArray(final int[] arr) {
        // Each refreshOn method pushes one kind of input into the gate and invalidates only when
        // the gate reports a change, so repeating a value costs no redraw.
        if(this.eventGate.updateIntArray(arr)) {
            this.invalidateView();
        }
    }

    public void refreshOnFlag(final int flag) {
        if(this.eventGate.updateFlag(flag)) {
            this.invalidateView();
        }
    }

    public void refreshOnLayout(final int flag) {
        if(this.eventGate.updateLayout(flag)) {
            this.invalidateView();
        }
    }

    public void refreshOnHidden(int flag) {
        if (this.eventGate.updateHidden(flag)) {
            this.invalidateView();
        }
    }

    public void refreshOnArgs(final Object[] args) {
        // Unlike the flag, layout and hidden variants, args and touch changes go through
        // redrawView, which also clears willNotDraw.
        if (this.eventGate.updateArgs(args)) {
            redrawView();
        }
    }

    public final void bindArgs(final Attribute action) {
        // Args are resolved through the template resolver before reaching the gate, which needs a
        // host with a template.
        AttributeParser.resolveArgs(action, this.getResourceContext().getResolver(), new AttributeParser.ObjectArrayCallback() {
            @Override
            public void onValue(Object[] action) {
                if(eventGate.updateArgs(action)) {
                    redrawView();
                }
            }
        });
    }
    public void bindAction(Attribute binding) {
        // Resolved ints from this key feed the gate's hidden input, the same input refreshOnHidden
        // updates, but changes here use redrawView.
        AttributeParser.resolveInt(binding, this.getResourceContext().getResolver(), new AttributeParser.IntCallback() {
            @Override
            public void onValue(int action) {
                if(eventGate.updateHidden(action)) {
                    redrawView();
                }
            }
        });
    }

    /**
     * Updates the gate with the given ids and redraws the view when it changed.
     * @param siblingIds the ids to pass to the gate.
     */
    public void refreshOnTouch(int[] siblingIds) {
        if (this.eventGate.updateTouch(siblingIds)) {
            this.redrawView();
        }
    }

    /**
     * Sets the visibility state of the view and updates its Android visibility.
     * @param visibility the visibility state to set (0 shown, 1 invisible, 2 gone)
     */
    public void setVisibility(int visibility) {
        // The requested state is stored even while hidden, so setHidden(false) can restore it
        // later.
        this.visibilityState = visibility;
        // if view is hidden, no need to apply visibility state
        if (!this.hidden) {
            View view = this.getView();
            if (view == null) {
                return;
            }

            // Any value other than 1 or 2 maps to VISIBLE, and each branch calls setVisibility
            // only when the view's visibility differs.
            switch (this.visibilityState) {
                case 1:
                    if (view.getVisibility() != View.INVISIBLE) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    if (view.getVisibility() != View.GONE) {
                        view.setVisibility(View.GONE);
                    }
                    break;
                default:
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Hides the view (visibility GONE) or restores its visibility state.
     * @param hidden true to hide the view
     */
    public void setHidden(boolean hidden) {
        // Hiding forces GONE without touching visibilityState; unhiding replays that stored state
        // through setVisibility.
        this.hidden = hidden;
        if (hidden) {
            // when hidden, set view visibility to GONE
           View view = getView();
            if (view != null) {
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }
            }
        } else {
            setVisibility(visibilityState);
        }
    }

    /**
     * Combines the view's Android visibility with this node's and its ancestors' states, keeping
     * the largest, so 2 outranks 1 and 1 outranks 0. A GONE view (8) or an own state of 2 gives 2
     * at once, and an INVISIBLE view (4) raises the start to 1. For example own 0, visible view,
     * parent 1 and grandparent 0 yields 1; the walk stops once 2 is reached or there is no parent.
     */
    public final int resolveState(int viewVisibility) {
        int resultantState = visibilityState;

        if (resultantState != 2 && viewVisibility != 8)
        {
            if (viewVisibility == 4)
            {
                // if new state is invisible we take the state as hidden
                // We can still be invisible as we find our ancestors
                resultantState = 1;
            }

            ViewNode parent = this;
            do
            {
                parent = parent.getParent();
                if (parent != null)
                {
                    int parentVisibilityState = parent.getVisibilityState();
                    if (parentVisibilityState > resultantState)
                    {
                        // we inherit the state from the hierarchy for the default case,
                        // but stronger states such as hidden or gone override the default
                        resultantState = parentVisibilityState;
                    }
                }
            }
            while (parent != null && resultantState != 2);
        }
        else
        {
            resultantState = 2;
        }
        return resultantState;
    }

    public final void notifyStateChanged(View view, int state) {
        // Without listeners nothing happens, so currentState stays -1 until one is added;
        // listeners receive the previous and new state, and currentState changes only after all
        // have been called.
        if(this.stateListeners == null || this.stateListeners.size() <= 0) {
            return;
        }
        int newState = this.resolveState(state);
        if (newState != this.currentState) {
            for (Object stateListener : stateListeners) {
                ((StateListener) stateListener).onStateChanged(this, this.currentState, newState);
            }
            this.currentState = newState;
        }
    }

    public void addStateListener(final StateListener listener) {
        // Null listeners are ignored; a listener added twice is called twice.
        if(listener == null) {
            return;
        }

        if(this.stateListeners == null) {
            this.stateListeners = new ArrayList();
        }
        // store node state listener
        this.stateListeners.add(listener);
    }

    public void addEventFilter(DrawDecorator filter) {
        // Null filters are ignored; others are handed to the gate that decides redraws.
        if(filter == null) {
            return;
        }
        this.eventGate.addDecorator(filter);
    }


    /********************************************************************************

     Alpha,Scale,Rotation

     - setAlpha
     - setScale
     - setRotation

     ********************************************************************************/

    public final void setAlpha(float alpha) {
        final View view = getView();
        if(view == null)
            return;
        view.setAlpha(alpha);
    }

    public final void setScale(Float scaleX, Float scaleY) {
        // Without a view nothing happens; a null component leaves that axis unchanged.
        final View view = getView();
        if(view == null) {
            return;
        }
        if(scaleX != null) {
            view.setScaleX(scaleX);
        }
        if(scaleY != null) {
            view.setScaleY(scaleY);
        }
    }

    public final void setTranslation(Float translationX, Float translationY) {
        final View view = getView();
        if(view == null) {
            return;
        }
        if(translationX != null) {
            view.setTranslationX(translationX);
        }
        if(translationY != null) {
            view.setTranslationY(translationY);
        }
    }

    public final void setRotationXWithCamera(float angle) {
        final View view = this.getView();
        if(view == null) {
            return;
        }
        this.applyCameraDistance();
        view.setRotationX(angle);
    }

    public final void setRotationYWithCamera(float angle) {
        final View view = this.getView();
        if(view == null) {
            return;
        }
        this.applyCameraDistance();
        view.setRotationY(angle);
    }

    public final void setRotation(float angle) {
        final View view = this.getView();
        if(view == null) {
            return;
        }
        view.setRotation(angle);
    }

    public final void applyCameraDistance() {
        // Scales at most once per node with a view because the flag is set before the change; a
        // non-positive distance falls back to 1920, which gives 1920 × 2.56576 ≈ 4926.
        if(this.cameraDistanceSet) {
            return;
        }
        if (this.view == null) {
            return;
        }
        this.cameraDistanceSet = true;
        float cameraDistance = this.view.getCameraDistance();
        if(cameraDistance <= 0) {
            cameraDistance = 1920;
        }
        this.view.setCameraDistance(cameraDistance * 2.56576F);
    }

    public final void setPivotX(int percent) {
        final View view = getView();
        if(view == null) {
            return;
        }
        // The int is passed to View.setPivotX as a pixel position.
        view.setPivotX(percent);
    }

    public final void setPivotY(int percent) {
        final View view = getView();
        if(view == null) {
            return;
        }
        view.setPivotY(percent);
    }

    public final void dispatchResourceUpdate(final int action) {
        // Hands the action to the template's view updater; a missing view, context or updater each
        // skip silently.
        final View view = getView();
        if(view == null) {
            return;
        }
        final ResourceContext context = getResourceContext();
        if(context == null) {
            return;
        }
        ViewUpdater viewUpdater = context.getViewUpdater();
        if(viewUpdater == null) {
            return;
        }
        viewUpdater.update(view, action);
    }

    public final void bindDataBindings(final JSONObject data) {
        // Each binding's expression is evaluated against the data and its string form parsed as a
        // JSON array; a null result or a string that fails to parse leaves the earlier result in
        // place.
        if(this.attributeBindings == null || this.attributeBindings.size() <= 0) {
            return;
        }

        for(Object o:this.attributeBindings.entrySet()) {
            final Map.Entry entry = (Map.Entry)o;
            final DataBinding item = (DataBinding)entry.getValue();
            if(item == null) {
                continue;
            }
            final Object result = item.getExpression().evaluate(new JSONObject[]{data});
            if(result == null) {
                continue;
            }
            // add value
            try {
                item.setResult(new JSONArray(result.toString()));
            }catch(Throwable t) {
            }
        }
    }

    /**
     * Resolve the bound JSON array for the given binding key.
     * @param key the JsonArrayListener key
     * @return the bound JSONArray, or the key's default array if none is bound; null for a null key.
     */
    public JSONArray resolveJsonArray(JsonArrayListener key) {
        // Falls back to the key's default array when the key has no binding or its result is still
        // null; attributeBindings is created by addRuleBinding, so that must have run first.
        if(key == null) {
            return null;
        }
        final DataBinding binding = (DataBinding)this.attributeBindings.get(key);
        if(binding != null) {
            final JSONArray arr = binding.getResult();
            if(arr != null) {
                return arr;
            }
        }
        return key.defaultArray;
    }

    public void addRuleBinding(JsonArrayListener key) {

        // The map is created lazily as a ConcurrentHashMap; an equal key replaces the earlier
        // binding, and a source yielding no expression adds nothing.
        if(this.attributeBindings == null) {
            this.attributeBindings = new ConcurrentHashMap();
        }
        Expression expr = ValueFactory.toExpression(key.getSource());
        if(expr != null) {
            this.attributeBindings.put(key, new DataBinding(expr));
            if(BindingHub.isEnabled()) {
                this.host.getTracker().bindJsonArray(this, expr, key);
            }
        }
    }

    public void initRenderer() {
        // Builds the renderer at most once, and only when the node is ready, has a callback and at
        // least one rule; a failed condition leaves creation to a later call such as
        // setNodeCallback.
        if(!this.isReady()) {
            return;
        }
        if(this.nodeCallback == null) {
            return;
        }
        if(this.renderer != null) {
            return;
        }
        if(this.ruleBehaviors.size() <= 0) {
            return;
        }

        this.renderer = new RuleRenderer(this, this.nodeCallback);
        this.renderer.render(this.ruleBehaviors);
    }

    public final void initSequence() {
        // Builds the sequence controller once, when ready, with a child listener and at least one
        // step; it starts only if the parent is ready, and later calls return early because the
        // controller already exists.
        if(!this.isReady()) {
            return;
        }
        if(this.childListener == null) {
            return;
        }
        if(this.sequenceController != null) {
            return;
        }
        if(this.observers == null || this.observers.size() <= 0) {
            return;
        }

        this.sequenceController = new SequenceController(this, this.childListener);
        if(this.parent.isReady()) {
            this.sequenceController.start(this.observers);
        }
    }


    public interface NodeCallback extends NodeListenerBase {
    }
}
