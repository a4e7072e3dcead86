/*
 * Stops a running screen capture and, through a callback attached first, stores the resulting
 * video path and id on the controller and the intent, then shows its preview on the issue form.
 */
package capture.ui;

import ai.alredor.capture.sdk.screenshot.RecordingIdentifierService;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import app.core.ApplicationHolder;
import app.capture.internal.SdkPreferences;

public class CaptureController {
    public final Intent intent;
    public final IssueFormBinder formView;
    public final Application context;
    public SdkPreferences preferences;
    public String attachmentFile;
    public String captureType;
    public String attachmentId;
    public final CaptureListener listener;
    /**
     * Set back to false by LoginCallback when an upload ends, whether it succeeds or fails.
     */
    public boolean uploading = false;

    public CaptureController(Intent i, String issueType, IssueFormBinder form, CaptureListener listener) {
        context = ApplicationHolder.getInstance().getApplication();
        intent = i;
        captureType = issueType;
        formView = form;
        this.listener = listener;
    }

    /**
     * The receiver is attached before both services are stopped, and it detaches itself inside its
     * first call.
     */
    public final void startCapture() {
        ScreenCaptureService.attachActionReceiver((videoFile, running, videoId) -> {
            intent.putExtra("attachmentFile", videoFile);
            attachmentFile = videoFile;
            attachmentId = videoId;
            // The empty type sends showPreview down its video-thumbnail branch.
            formView.showPreview(attachmentFile, View.VISIBLE, View.VISIBLE, "");
            ScreenCaptureService.detachActionReceiver();
        });

        context.stopService(ScreenCaptureService.createStopIntent());
        context.stopService(new Intent(ApplicationHolder.instance.application, RecordingIdentifierService.class));
    }
}
