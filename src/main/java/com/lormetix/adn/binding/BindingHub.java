package com.lormetix.adn.binding;

import com.lormetix.adn.sequence.SequenceStep;
import com.lormetix.adn.config.JsonArrayListener;
import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.expression.ObservableGroup;
import com.lormetix.adn.threading.BackgroundExecutor;
import com.lormetix.adn.rule.ClickRule;
import com.lormetix.adn.node.ViewNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BindingHub implements ValueSource {

    /**
     * A Boolean so that a null value counts as disabled.
     */
    public static Boolean enabled = Boolean.FALSE;
    /**
     * On the first dispatch null values are still stored, so bindings receive an initial value.
     */
    public boolean firstRun = true;

    public static boolean isEnabled() {
        return enabled != null && enabled;
    }

    public interface Listener {
        void accept(Expression expression);
    }

    /**
     * Leaf expression to its binding state.
     */
    public final Map bindings = new HashMap();

    /**
     * Re-evaluates the bound expressions against the new state in the background
     * and notifies the bindings whose value changed.
     * @param json State
     */
    public void dispatch(final JSONObject json) {
        // Nothing to do without state or bindings; no task is posted.
        if (json == null || bindings.isEmpty()) return;

        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = bindings.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    Expression expression = (Expression) entry.getKey();
                    Object value = expression.evaluate(new JSONObject[]{json});
                    // After the first run a missing value keeps the previous one instead of
                    // clearing it.
                    if (value == null && !firstRun) continue;
                    BindingState state = (BindingState) entry.getValue();
                    updateState(state, value);
                }

                // Cleared on the background thread, while reset sets it again on the calling
                // thread.
                firstRun = false;
            }
        });
    }

    public final BindingState stateOf(Expression expression) {
        // Creates the state on first use, keyed by the leaf expression.
        BindingState state = (BindingState) bindings.get(expression);
        if (state == null) {
            state = new BindingState();
            bindings.put(expression, state);
        }
        return state;
    }

    public final void updateState(BindingState state, Object newValue) {
        Object oldValue = state.value;
        // A null old value always notifies, so repeated nulls keep firing listeners.
        if (oldValue == null || !oldValue.equals(newValue)) {
            state.value = newValue;
            for (Object listener : state.listeners) {
                ((Binding) listener).onChanged(BindingHub.this);
            }
        }
    }

    public void bindString(final ViewNode node, final Expression expression, final String key) {
        forEachLeaf(expression, new Listener() {
            @Override
            public void accept(Expression child) {
                addBinding(child, new StringBinding(node, expression, key));
            }
        });
    }

    public void bindDestination(final ViewNode node, final Expression expression, final ClickRule destination, final String key) {
        forEachLeaf(expression, new Listener() {
            @Override
            public void accept(Expression child) {
                addBinding(child, new ObjectBinding(node, expression, new ObjectBinding.ObjectTarget(destination, key)));
            }
        });
    }

    public void bindStringTarget(final ViewNode node, final Expression expression, final SequenceStep target, final String key) {
        forEachLeaf(expression, new Listener() {
            @Override
            public void accept(Expression child) {
                addBinding(child, new ModelBinding(node, expression, new ModelBinding.ModelTarget(target, key)));
            }
        });
    }

    public void bindJsonArray(final ViewNode node, final Expression expression, final JsonArrayListener listener) {
        forEachLeaf(expression, new Listener() {
            @Override
            public void accept(Expression child) {
                addBinding(child, new JsonArrayBinding(node, expression, listener));
            }
        });
    }

    public final void forEachLeaf(Expression expression, Listener listener) {
        // A group registers one binding per member, so a change to any member re-evaluates the
        // whole group.
        if (expression instanceof ObservableGroup) {
            List<Expression> members = ((ObservableGroup) expression).getMembers();
            for (Expression member : members) {
                listener.accept(member);
            }
        } else {
            listener.accept(expression);
        }
    }

    /**
     * Registers the binding under the leaf expression and attaches the expression.
     */
    public final void addBinding(Expression expression, Binding binding) {
        stateOf(expression).listeners.add(binding);
        // Attached once for each binding added, so the same leaf may be attached several times.
        expression.attach();
    }

    public void reset() {
        Iterator iterator = bindings.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            BindingState state = (BindingState) entry.getValue();
            // Values are cleared but states and listeners stay registered for the next dispatch.
            state.clear();
        }

        firstRun = true;
    }

    @Override
    public Object getValue(Expression expression) {
        BindingState state = (BindingState) bindings.get(expression);
        // An expression with no binding reads as null, the same as a state with no value yet.
        if (state == null) return null;
        return state.value;
    }
}
