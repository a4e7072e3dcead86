/*
 * Drives the screenshot path under Robolectric. setUp initializes the widget, opens its screen
 * with captureNow, clicks the capture option and checks that a consent request with code 100 was
 * started. One test answers that request with a projection from ProjectionStandIn. It then
 * advances the main looper frame by frame until the issue form launches, and checks the saved
 * images, the form's extras and preview, and that the widget, service and image reader are shut
 * down. The other test refuses consent and checks the toast and that the widget finishes.
 */
package ai.alredor.capture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.screenshot.ScreenshotService;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;
import ai.alredor.capture.sdk.ui.IssueActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import device.ProjectionStandIn;
import device.ShadowProjectedDisplay;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 5: a screenshot issue, from the widget's capture option to the issue form. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    private AndroidHost host;
    private AlredorWidgetScreen widget;
    private ShadowActivity.IntentForResult consent;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        AlredorWidget.getInstance().initialize(host.app, "widget-1").build();
        AlredorWidget.captureNow();
        widget = host.open(AlredorWidgetScreen.class);
        widget.widgetUi.binding.onCaptureLayout.performClick();
        // The consent request is kept so each test can answer it through receiveResult on the
        // widget's shadow.
        consent = shadowOf(widget).getNextStartedActivityForResult();
        assertEquals(100, consent.requestCode);
    }

    @Test
    public void sixthFrameOpensTheIssueFormWithTheScreenshot() {
        // consent() builds the RESULT_OK data carrying the binder, which the real
        // MediaProjectionManager turns into a projection whose virtual display
        // ShadowProjectedDisplay draws into.
        shadowOf(widget).receiveResult(consent.intent, Activity.RESULT_OK, new ProjectionStandIn().consent());
        host.settle();
        ScreenshotService service = host.service(ScreenshotService.class);
        assertNotNull(service);
        // Each pass moves the looper clock by FRAME_MS (100 ms), so the display draws one frame.
        // The cap of 20 ends the loop if the form never launches, and the count below requires
        // exactly six saved images by then.
        for (int frame = 0; frame < 20 && !IssueActivity.launched; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowProjectedDisplay.FRAME_MS));
            host.settle();
        }
        assertEquals(6, new File(service.saveDirectory).list().length);

        IssueActivity form = host.open(IssueActivity.class);
        Intent intent = form.getIntent();
        File shot = new File(intent.getStringExtra("attachmentFile"));
        assertTrue(shot.exists());
        assertEquals(new File(service.saveDirectory), shot.getParentFile());
        assertEquals("capture_issue", intent.getStringExtra("issueType"));
        // The saved file's name is the attachment id plus ".png", so id and file must agree.
        assertEquals(intent.getStringExtra("attachmentId") + ".png", shot.getName());
        assertEquals(View.VISIBLE, form.binding.previewLayout.getVisibility());
        assertNotNull(form.binding.attachmentImage.getDrawable());

        host.settle();
        assertFalse(AlredorWidgetScreen.launched);
        assertTrue(widget.isDestroyed());
        assertNull("the screenshot service has stopped", host.service(ScreenshotService.class));
        // A closed ImageReader throws IllegalStateException on acquireLatestImage, so this checks
        // the reader was closed.
        assertThrows("its image reader is closed", IllegalStateException.class, service.imageReader::acquireLatestImage);
    }

    @Test
    public void refusedConsentTellsTheUserAndClosesTheWidget() {
        shadowOf(widget).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(widget.getString(R.string.capturePermission), ShadowToast.getTextOfLatestToast());
        assertTrue(widget.isFinishing());
    }
}
