/*
 * Stand-in for androidx data binding, which no reachable registry serves: the members this SDK
 * calls, written from its callers.
 */
package androidx.databinding;

/**
 * Binding adapters' owner; this SDK has none, so bindings get null.
 */
public interface DataBindingComponent {
}
