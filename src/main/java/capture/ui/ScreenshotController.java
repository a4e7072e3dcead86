/*
 * Drives the widget's capture flow. It registers a broadcast receiver for finished screenshots and
 * a callback for finished screen recordings, and remembers the resulting path. For a screenshot it
 * opens the issue screen, then stops the screenshot service and closes the widget screen.
 * registerCaptureReceiver must run before a screenshot arrives, because onScreenshotTaken
 * unregisters that same receiver.
 */
package capture.ui;

import ai.alredor.capture.sdk.screenshot.ImageReceiver;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;
import ai.alredor.capture.sdk.screenshot.ScreenshotService;
import ai.alredor.capture.sdk.ui.IssueActivity;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import app.core.ApplicationHolder;
import app.capture.internal.SdkPreferences;

import java.util.Date;

public class ScreenshotController {
    public final AlredorWidgetContract widgetContract;
    public String attachmentPath;
    public String fileName;
    public String type;
    public Date lastModified;

    public final Application context;
    public SdkPreferences preferences;

    public ScreenshotController(AlredorWidgetContract contract) {
        // The path and name start as empty strings rather than null until a capture delivers a
        // file.
        this.fileName = "";
        this.attachmentPath = "";
        context = ApplicationHolder.getInstance().getApplication();
        widgetContract = contract;
    }

    private void onRecordingFinished(String filePath, boolean running, String attachmentId) {
        this.attachmentPath = filePath;
        // Only a running recording ends the flow; otherwise just the path is remembered for later
        // preview.
        if (running) {
            stopScreenshotService();
            AlredorWidgetScreen.launched = false;
            ((AlredorWidgetScreen) widgetContract).finish();
        }
    }

    private void onScreenshotTaken(Bitmap bitmap, String filePath, String attachmentId) {
        this.attachmentPath = filePath;
        IssueActivity.start(filePath, "capture_issue", attachmentId);
        stopScreenshotService();
        // unregisterReceiver throws if the receiver is not registered, so this relies on
        // registerCaptureReceiver having run once beforehand.
        ApplicationHolder.instance.application.unregisterReceiver(ImageReceiver.getInstance());
        AlredorWidgetScreen.launched = false;
        ((AlredorWidgetScreen) widgetContract).finish();
    }

    public void stopScreenshotService() {
        // The STOP action is sent through startService, which delivers it as a command to the
        // service instead of calling stopService.
        Intent intent = new Intent(context, ScreenshotService.class);
        intent.putExtra("ACTION", "STOP");
        context.startService(intent);
    }

    public void registerCaptureReceiver() {
        ImageReceiver.ImageListener listener = this::onScreenshotTaken;
        // The returned value is not used; the next line reads the static instance field instead.
        ImageReceiver.getInstance();
        ImageReceiver.instance.parentUI = listener;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_RECEIVER");
        ApplicationHolder.instance.application.registerReceiver(ImageReceiver.instance, intentFilter);
    }

    public void startCaptureService() {
        ScreenCaptureService.attachActionReceiver(this::onRecordingFinished);
    }
}
