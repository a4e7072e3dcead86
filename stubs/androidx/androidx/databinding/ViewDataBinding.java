/*
 * Stand-in for androidx data binding, which no reachable registry serves: the members this SDK
 * calls, written from its callers.
 */
package androidx.databinding;

import android.view.View;

/**
 * Base of the generated binding classes: holds the root view of one inflated layout.
 */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(DataBindingComponent component, View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
