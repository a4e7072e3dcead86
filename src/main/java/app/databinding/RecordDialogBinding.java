/*
 * Holds the recording overlay's views, each found once by id from the inflated root; the overlay
 * updates textRecordingCount with the elapsed time, and the tests click selectCard and cancelCard
 * to stop it.
 */
package app.databinding;

import ai.alredor.capture.sdk.R;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of floating_layout, the recording overlay, as the data binding compiler generates it.
 */
public abstract class RecordDialogBinding extends ViewDataBinding {
    public final LinearLayout containerLayout;
    /**
     * Elapsed time as minutes and seconds, e.g. "01:05".
     */
    public final TextView textRecordingCount;
    public final View selectCard;
    public final View cancelCard;

    protected RecordDialogBinding(DataBindingComponent component, View root) {
        super(component, root);
        containerLayout = root.findViewById(R.id.containerLayout);
        textRecordingCount = root.findViewById(R.id.textRecordingCount);
        selectCard = root.findViewById(R.id.selectCard);
        cancelCard = root.findViewById(R.id.cancelCard);
    }
}
