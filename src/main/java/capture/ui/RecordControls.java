/*
 * Wires up the recording options list. Taps on the text and play-video rows open a browser or play
 * the recorded attachment. Once bindListeners is called, the yes and no buttons either hand the
 * recording to the issue screen or dismiss the prompt. The attachment path and the widget screen
 * come from the shared ScreenshotController.
 */
package capture.ui;

import ai.alredor.capture.sdk.ui.IssueActivity;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;

import android.os.Build;
import android.view.View;

import app.core.ApplicationHolder;
import app.databinding.RecordListBinding;
import app.capture.internal.AlredorUtils;

public class RecordControls {
    public final RecordListBinding binding;
    public final ScreenshotController controller;
    public View.OnClickListener clickListener;

    public RecordControls(RecordListBinding binding, ScreenshotController controller) {
        // The listener tells the rows apart by view identity and reads the constructor parameters
        // rather than the fields. It therefore works even though it is created before the fields
        // are assigned.
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == binding.textLayout) {
                    AlredorUtils.openBrowser(ApplicationHolder.instance.application);
                } else if (v == binding.playVideoLayout) {
                    AlredorUtils.playVideo(ApplicationHolder.instance.application.getApplicationContext(), controller.attachmentPath);
                }
            }
        };
        this.binding = binding;
        this.controller = controller;
        binding.textLayout.setOnClickListener(this.clickListener);
        binding.playVideoLayout.setOnClickListener(this.clickListener);
        hideOnApi21();
    }

    private void onRecordClick(View view) {
        // Passes the recorded video path with type "record_issue" and no attachment id.
        // widgetContract must be an AlredorWidgetScreen, or the cast below throws.
        IssueActivity.start(controller.attachmentPath, "record_issue", null);
        AlredorWidgetScreen.launched = false;
        ((AlredorWidgetScreen) controller.widgetContract).finish();
    }

    private void onCancelClick(View view) {
        // preferences must be set on the controller first or this throws.
        controller.preferences.clearFilePath(null);
        binding.unissuedContainer.setVisibility(View.GONE);
        binding.optionCard.setVisibility(View.VISIBLE);
    }

    public void bindListeners() {
        this.binding.unissuedNoText.setOnClickListener(this::onCancelClick);
        this.binding.unissuedYesText.setOnClickListener(this::onRecordClick);
    }

    public void hideOnApi21() {
        // Only API 21 exactly hides the record layout; 22 and later keep it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            binding.onRecordLayout.setVisibility(View.GONE);
        }
    }
}
