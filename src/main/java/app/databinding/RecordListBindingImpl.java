/*
 * Concrete binding for the widget screen, with no lookups beyond those in RecordListBinding.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class RecordListBindingImpl extends RecordListBinding {
    public RecordListBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
