/*
 * Landscape binding with no lookups of its own, so any id this layout lacks leaves that field
 * null.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-land/activity_issue (landscape, scrolling).
 */
public class FeedbackScrollFormBinding extends IssueActivityBinding {
    public FeedbackScrollFormBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
