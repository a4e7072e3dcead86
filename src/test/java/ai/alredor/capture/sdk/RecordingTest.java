/*
 * Runs a screen recording through the SDK. setUp gives the device a back camera with a 720p
 * camcorder profile, initializes the SDK and opens the widget screen with captureNow.
 * startRecording grants the overlay permission, taps record and answers the projection consent
 * with ProjectionStandIn's data, then lets settle start the capture and overlay services and
 * records for about a second. The tests then stop the recording from the overlay's select or
 * cancel card and check the service, the overlay, the output file and the screen that follows.
 */
package ai.alredor.capture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.screenshot.RecordingIdentifierService;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;
import ai.alredor.capture.sdk.ui.IssueActivity;

import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import device.ProjectionStandIn;

import issueserver.IssueServer;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;

/** Job 6: a screen-recording issue, from the widget's record option to the issue form. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private AndroidHost host;
    private AlredorWidgetScreen widget;
    /**
     * Kept after startRecording so tests can still read its output path and config once the
     * service is destroyed.
     */
    private ScreenCaptureService capture;
    private RecordingIdentifierService overlay;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // The device has a back camera with a 720p profile, which the recorder takes its bit rate from.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Profile arguments in order: duration 30, quality, MPEG-4 container, H.264 video at
        // 8,000,000 bit/s, 30 fps, 1280 by 720, then AAC audio at 96,000 bit/s, 44,100 Hz and 2
        // channels.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8_000_000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 2));
        AlredorWidget.getInstance().initialize(host.app, "widget-1").build();
        // captureNow opens the widget screen even though no invocation event is set.
        AlredorWidget.captureNow();
        widget = host.open(AlredorWidgetScreen.class);
    }

    private void startRecording() throws Exception {
        // Granted up front so the record tap goes straight to the consent request.
        ShadowSettings.setCanDrawOverlays(true);
        widget.widgetUi.binding.onRecordLayout.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(widget).getNextStartedActivityForResult();
        assertEquals(100, consent.requestCode);
        // Accepting the consent makes the SDK start its services, which settle then creates and
        // starts.
        shadowOf(widget).receiveResult(consent.intent, Activity.RESULT_OK, new ProjectionStandIn().consent());
        host.settle();
        capture = host.service(ScreenCaptureService.class);
        overlay = host.service(RecordingIdentifierService.class);
        // Record for a second.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void overlayPermissionIsAskedForBeforeConsent() {
        // Without overlay permission, the record tap opens the overlay settings first.
        widget.widgetUi.binding.onRecordLayout.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(widget).getNextStartedActivityForResult();
        assertEquals(200, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(widget).receiveResult(settings.intent, 0, null);
        // Resuming once permission is granted makes the widget ask for consent, so the permission
        // is checked again on return.
        host.resume(widget);
        assertEquals(100, shadowOf(widget).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void recordingRunsInTheForegroundUnderTheOverlayTimer() throws Exception {
        startRecording();
        assertTrue(ScreenCaptureService.isRunning);
        assertNotNull(shadowOf(capture).getLastForegroundNotification());
        // A channel with importance NONE would hide the foreground notification.
        assertNotEquals("the notification is shown", NotificationManager.IMPORTANCE_NONE, host.app
                .getSystemService(NotificationManager.class).getNotificationChannel("ai.alredor.capture.sdk").getImportance());
        assertEquals(capture.outputConfig.filePath, capture.outputPath);
        assertTrue(new File(capture.outputPath).exists());
        // The recording path is stored under filePath, the same key IssueFormTest sets before
        // opening the form.
        assertEquals(capture.outputPath, host.prefs().getString("filePath", null));
        // The widget screen is gone while recording, leaving only the overlay.
        assertTrue(widget.isDestroyed());

        assertTrue(overlay.binding.getRoot().isAttachedToWindow());
        assertEquals("00:01", overlay.binding.textRecordingCount.getText().toString());
        // Arguments are minutes then seconds, each shown with two digits: 1 and 5 give "01:05".
        overlay.updateDisplay(1, 5);
        assertEquals("01:05", overlay.binding.textRecordingCount.getText().toString());
    }

    @Test
    public void selectStopsTheRecordingAndOpensTheIssueFormWithTheVideo() throws Exception {
        IssueServer server = host.startIssueServer();
        try {
            startRecording();
            overlay.binding.selectCard.performClick();
            // The form is launched from work the stop triggers, so the test waits for the launched
            // flag before opening it.
            host.settleUntil(() -> IssueActivity.launched);
            IssueActivity form = host.open(IssueActivity.class);
            host.settle();
            assertFalse(ScreenCaptureService.isRunning);
            assertFalse(overlay.binding.getRoot().isAttachedToWindow());
            assertEquals(capture.outputPath, form.presenter.attachmentFile);
            assertEquals(capture.attachmentId, form.presenter.attachmentId);
            assertEquals(View.VISIBLE, form.binding.previewLayout.getVisibility());
            assertEquals(View.VISIBLE, form.binding.attachmentLabel.getVisibility());
            // The thumbnail bitmap must still be usable, not recycled after it is shown.
            assertFalse(((BitmapDrawable) form.binding.attachmentImage.getDrawable()).getBitmap().isRecycled());

            form.binding.inputField.setText("Video glitch");
            form.binding.submitButton.performClick();
            host.settleUntil(() -> !form.presenter.uploading);
            assertEquals(1, server.issues.size());
            String contentId = server.issues.get(0).getAsJsonArray("newAttachments").get(0).getAsString();
            // The recording is uploaded with the video/mp4 content type.
            assertEquals("video/mp4", server.uploads.get(contentId).contentType);
        } finally {
            // Stopped here because this class has no tearDown.
            server.stop();
        }
    }

    @Test
    public void cancelStopsTheRecordingAndReopensTheWidgetWithIt() throws Exception {
        startRecording();
        overlay.binding.cancelCard.performClick();
        host.settleUntil(() -> AlredorWidgetScreen.launched);
        host.settle();
        assertFalse(ScreenCaptureService.isRunning);
        assertFalse(overlay.binding.getRoot().isAttachedToWindow());
        // A closed file descriptor shows the recorder released the file when the recording was
        // cancelled.
        assertFalse("the video file is closed", capture.outputConfig.fileDescriptor.valid());

        AlredorWidgetScreen reopened = host.open(AlredorWidgetScreen.class);
        // The reopened widget shows the cancelled recording as the last one, marked as not yet
        // sent, with its file name and a thumbnail.
        assertEquals(View.VISIBLE, reopened.widgetUi.binding.lastRecordingLayout.getVisibility());
        assertEquals(View.VISIBLE, reopened.widgetUi.binding.unissuedContainer.getVisibility());
        assertEquals(new File(capture.outputPath).getName(), reopened.widgetUi.binding.fileNameText.getText().toString());
        assertNotNull(reopened.widgetUi.binding.thumbnailImage.getDrawable());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void tallDisplayIsRecordedWithinTheProfile() throws Exception {
        startRecording();
        // 360dp by 800dp at xxhdpi (3x) is 1080 by 2400 pixels; the height is capped at the
        // profile's 1280 and the width scaled alike, 1080 × 1280 / 2400 = 576.
        assertEquals(576, capture.width);
        assertEquals(1280, capture.height);
    }
}
