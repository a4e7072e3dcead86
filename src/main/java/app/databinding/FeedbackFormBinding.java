/*
 * Portrait binding that adds nothing; every view lookup happens in IssueActivityBinding's
 * constructor.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/activity_issue (portrait).
 */
public class FeedbackFormBinding extends IssueActivityBinding {
    public FeedbackFormBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
