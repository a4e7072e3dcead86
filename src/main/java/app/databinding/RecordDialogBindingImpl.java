/*
 * Concrete binding for the recording overlay; it adds nothing to RecordDialogBinding's lookups.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class RecordDialogBindingImpl extends RecordDialogBinding {
    public RecordDialogBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
