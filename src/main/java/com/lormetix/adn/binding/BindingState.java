package com.lormetix.adn.binding;

import java.util.ArrayList;
import java.util.List;

public class BindingState {

    /**
     * Bindings notified when the value changes.
     */
    public List listeners = new ArrayList();

    public Object value;

    public void clear() {
        value = null;
        // Releases every listener but keeps them in the list, so later changes still reach them.
        for (Object listener : listeners) {
            ((Binding) listener).release();
        }
    }
}
