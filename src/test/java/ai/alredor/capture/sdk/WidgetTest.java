/*
 * Covers the SDK's setup and the widget screen. build stores the widget id in preferences,
 * replaces the default uncaught exception handler, and registers an accelerometer listener only
 * when DEVICE_SHAKE is passed. Shake tests feed accelerometer events with real sleeps between them
 * and check whether an activity start is recorded. Other tests check captureNow before and after
 * build. They also check the last-recording panel, whose yes, no, play and link actions start the
 * issue form, clear the saved path, or start view intents.
 */
package ai.alredor.capture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;
import ai.alredor.capture.sdk.ui.IssueActivity;
import ai.alredor.capture.sdk.utils.AlredorInvocationEvent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Jobs 1-4: setting the SDK up, opening the widget by shaking or from code, the widget screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Read when the test object is built, before any build call, so tests can see it was replaced
     * and tearDown can put it back. Without the restore, one test's handler would stay installed
     * for the next.
     */
    private final Thread.UncaughtExceptionHandler processHandler = Thread.getDefaultUncaughtExceptionHandler();
    private AndroidHost host;
    private SharedPreferences prefs;
    /**
     * Added to the sensor manager in setUp, so build has an accelerometer to listen to.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        prefs = host.prefs();
        sensors().addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(processHandler);
    }

    /**
     * With no arguments the events array is empty, which the tests without shakes rely on.
     */
    private void build(AlredorInvocationEvent... events) {
        AlredorWidget.getInstance().initialize(host.app, "widget-1").setAlredorInvocationEvents(events).build();
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
    }

    /** ShakeDetector reads the wall clock, so the gaps between jumps are real time. */
    private void jump(float x, long afterMs) throws InterruptedException {
        // Sleeping first makes the gap before this event pass on the clock. Only x varies, and
        // callers flip its sign between calls so each event swings the other way.
        Thread.sleep(afterMs);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, 0, 0}).setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void buildStoresWidgetIdInstallsCrashHandlerAndListensForShakes() {
        build(AlredorInvocationEvent.DEVICE_SHAKE);
        assertEquals("widget-1", prefs.getString("widgetId", null));
        assertNotSame(processHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(1, sensors().getListeners().size());
    }

    @Test
    public void buildWithoutShakeRegistersNoSensorListener() {
        build();
        assertNotSame(processHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void threeQuickJumpsOpenTheWidgetOnce() throws Exception {
        build(AlredorInvocationEvent.DEVICE_SHAKE);
        // Three swings 100 ms apart, then the widget screen is opened. The three further swings
        // must start no second activity, as the final null requires.
        jump(25, 0);
        jump(-25, 100);
        jump(25, 100);
        host.open(AlredorWidgetScreen.class);
        jump(-25, 100);
        jump(25, 100);
        jump(-25, 100);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void jumpsTooFarApartDoNotOpenTheWidget() throws Exception {
        build(AlredorInvocationEvent.DEVICE_SHAKE);
        // The same alternating pattern with 300 ms gaps must record no activity start at all.
        jump(25, 0);
        jump(-25, 300);
        jump(25, 300);
        jump(-25, 300);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void captureNowOpensTheWidgetWithItsOptionsOnlyAfterGetInstance() {
        // Before build has run, captureNow must start nothing.
        AlredorWidget.captureNow();
        assertNull(shadowOf(host.app).getNextStartedActivity());
        build();
        AlredorWidget.captureNow();
        AlredorWidgetScreen screen = host.open(AlredorWidgetScreen.class);
        // With no saved "filePath" the options card shows and the last-recording layout is gone.
        assertEquals(View.VISIBLE, screen.widgetUi.binding.optionCard.getVisibility());
        assertEquals(View.GONE, screen.widgetUi.binding.lastRecordingLayout.getVisibility());
    }

    private AlredorWidgetScreen openWithLastRecording(File video) throws Exception {
        try (FileOutputStream out = new FileOutputStream(video)) {
            // A few bytes are written so the file exists with content before its path is saved.
            out.write(new byte[] {0, 0, 0, 24});
        }
        // commit writes synchronously, so the path is stored before build and the widget screen
        // read it.
        prefs.edit().putString("filePath", video.getAbsolutePath()).commit();
        build();
        AlredorWidget.captureNow();
        AlredorWidgetScreen screen = host.open(AlredorWidgetScreen.class);
        assertEquals(View.VISIBLE, screen.widgetUi.binding.lastRecordingLayout.getVisibility());
        assertEquals(View.VISIBLE, screen.widgetUi.binding.unissuedContainer.getVisibility());
        assertEquals("rec.mp4", screen.widgetUi.binding.fileNameText.getText().toString());
        // The date shown must equal Date.toString of the file's last-modified time.
        assertEquals(String.valueOf(new java.util.Date(video.lastModified())), screen.widgetUi.binding.dateText.getText().toString());
        return screen;
    }

    @Test
    public void yesOnTheLastRecordingOpensTheIssueForm() throws Exception {
        File video = new File(host.app.getFilesDir(), "rec.mp4");
        AlredorWidgetScreen screen = openWithLastRecording(video);
        // Yes must start the issue form with the file's absolute path as attachmentFile and
        // issueType "record_issue", and finish the widget.
        screen.widgetUi.binding.unissuedYesText.performClick();
        Intent form = shadowOf(host.app).getNextStartedActivity();
        assertEquals(IssueActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), form.getStringExtra("attachmentFile"));
        assertEquals("record_issue", form.getStringExtra("issueType"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noOnTheLastRecordingForgetsItAndShowsTheOptions() throws Exception {
        AlredorWidgetScreen screen = openWithLastRecording(new File(host.app.getFilesDir(), "rec.mp4"));
        // No must remove "filePath" from preferences, hide the last-recording prompt and show the
        // options card.
        screen.widgetUi.binding.unissuedNoText.performClick();
        assertNull(prefs.getString("filePath", null));
        assertEquals(View.GONE, screen.widgetUi.binding.unissuedContainer.getVisibility());
        assertEquals(View.VISIBLE, screen.widgetUi.binding.optionCard.getVisibility());
    }

    @Test
    public void lastRecordingPlaysAndTheLinkOpensTheWebsite() throws Exception {
        File video = new File(host.app.getFilesDir(), "rec.mp4");
        AlredorWidgetScreen screen = openWithLastRecording(video);
        screen.widgetUi.binding.playVideoLayout.performClick();
        Intent play = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The play intent's data is the bare absolute path, not a file URI.
        assertEquals(video.getAbsolutePath(), play.getData().toString());
        screen.widgetUi.binding.textLayout.performClick();
        // The link layout must start a view intent whose data is the website address.
        assertEquals("https://www.bugreporter.example/", shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
