/*
 * Concrete binding for the thank-you screen; its one lookup stays in ThankYouBinding's
 * constructor.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ThankYouBindingImpl extends ThankYouBinding {
    public ThankYouBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
