package app.databinding;

import ai.alredor.capture.sdk.R;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of activity_on_bording_screen, the thank-you screen, as the data binding compiler
 * generates it.
 */
public abstract class ThankYouBinding extends ViewDataBinding {
    public final View thankYouContainer;

    protected ThankYouBinding(DataBindingComponent component, View root) {
        // Looked up once, so the field is null if activity_on_bording_screen lacks the id.
        super(component, root);
        thankYouContainer = root.findViewById(R.id.thankYouContainer);
    }
}
