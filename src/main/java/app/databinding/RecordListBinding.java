/*
 * Holds the widget screen's views, each found once by id from the inflated root. The screen offers
 * two actions, onCaptureLayout and onRecordLayout, and a block for the last recording with its
 * thumbnail, file name, date and a play control. unissuedContainer is shown for a recording that
 * has not yet been sent as an issue. findViewById gives null for any id the layout lacks.
 */
package app.databinding;

import ai.alredor.capture.sdk.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of activity_alredor_widget_screen, as the data binding compiler generates it.
 */
public abstract class RecordListBinding extends ViewDataBinding {
    public final View containerLayout;
    public final View optionCard;
    public final View onCaptureLayout;
    public final View onRecordLayout;
    /**
     * Shown after a recording is cancelled, as the recording test checks, together with its
     * thumbnail and file name.
     */
    public final View lastRecordingLayout;
    public final ImageView thumbnailImage;
    public final TextView fileNameText;
    public final TextView dateText;
    public final View playVideoLayout;
    public final View unissuedContainer;
    public final View unissuedYesText;
    public final View unissuedNoText;
    public final View textLayout;

    protected RecordListBinding(DataBindingComponent component, View root) {
        super(component, root);
        containerLayout = root.findViewById(R.id.containerLayout);
        optionCard = root.findViewById(R.id.optionCard);
        onCaptureLayout = root.findViewById(R.id.onCaptureLayout);
        onRecordLayout = root.findViewById(R.id.onRecordLayout);
        lastRecordingLayout = root.findViewById(R.id.lastRecordingLayout);
        thumbnailImage = root.findViewById(R.id.thumbnailImage);
        fileNameText = root.findViewById(R.id.fileNameText);
        dateText = root.findViewById(R.id.dateText);
        playVideoLayout = root.findViewById(R.id.playVideoLayout);
        unissuedContainer = root.findViewById(R.id.unissuedContainer);
        unissuedYesText = root.findViewById(R.id.unissuedYesText);
        unissuedNoText = root.findViewById(R.id.unissuedNoText);
        textLayout = root.findViewById(R.id.textLayout);
    }
}
