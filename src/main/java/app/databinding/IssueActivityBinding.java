/*
 * Looks up the issue form's views once by id when the binding is made, and keeps them in public
 * final fields that the activity and its helpers use directly. findViewById returns null for an id
 * the inflated layout lacks, so a field can be null for a layout that omits that view. The root
 * must already be inflated, and the subclass constructors pass it straight through.
 */
package app.databinding;

import ai.alredor.capture.sdk.R;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of activity_issue, as the data binding compiler generates it; portrait and landscape
 * each have their own subclass.
 */
public abstract class IssueActivityBinding extends ViewDataBinding {
    public final View closeButton;
    public final TextView inputLabel;
    public final EditText inputField;
    public final EditText secondaryInput;
    public final View previewLayout;
    public final ImageView attachmentImage;
    public final View attachmentLabel;
    public final View playButton;
    /**
     * errorView is the container shown on a failure; errorText carries its message, such as
     * "Summary is required".
     */
    public final View errorView;
    public final TextView errorText;
    public final View submitButton;
    public final View submitLabel;
    public final View progress;
    public final View linkText;

    protected IssueActivityBinding(DataBindingComponent component, View root) {
        super(component, root);
        closeButton = root.findViewById(R.id.closeButton);
        inputLabel = root.findViewById(R.id.inputLabel);
        inputField = root.findViewById(R.id.inputField);
        secondaryInput = root.findViewById(R.id.secondaryInput);
        previewLayout = root.findViewById(R.id.previewLayout);
        attachmentImage = root.findViewById(R.id.attachmentImage);
        attachmentLabel = root.findViewById(R.id.attachmentLabel);
        playButton = root.findViewById(R.id.playButton);
        errorView = root.findViewById(R.id.errorView);
        errorText = root.findViewById(R.id.errorText);
        submitButton = root.findViewById(R.id.submitButton);
        submitLabel = root.findViewById(R.id.submitLabel);
        progress = root.findViewById(R.id.progress);
        linkText = root.findViewById(R.id.linkText);
    }
}
