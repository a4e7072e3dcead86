/*
 * Drives the issue form against the local IssueServer, from a captured file to the thank-you
 * screen. Each test initializes the SDK, stores the capture's path under filePath, starts
 * IssueActivity through its static start and opens it with the host, then fills the summary and
 * description through the binding. Sending runs on network threads, so tests wait with settleUntil
 * on the presenter's uploading flag. The server's issues and uploads lists then show what arrived,
 * with attachment ids in the order content, log, diagnostics.
 */
package ai.alredor.capture.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.ui.IssueActivity;
import ai.alredor.capture.sdk.ui.OnBoardingScreen;

import app.capture.internal.LogCollector;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import issueserver.IssueServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: the issue form, and sending an issue to the issue server. */
@RunWith(RobolectricTestRunner.class)
public class IssueFormTest {
    private AndroidHost host;
    private IssueServer server;
    private SharedPreferences prefs;
    private File image;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = host.startIssueServer();
        prefs = host.prefs();
        image = new File(host.app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 80 JPEG despite the .png name; the first test expects its upload to be typed
            // image/jpeg and byte-identical.
            Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private IssueActivity openForm(String widgetId, String summary) {
        AlredorWidget.getInstance().initialize(host.app, widgetId).build();
        // The same key the recording service fills after a capture; a successful send removes it.
        prefs.edit().putString("filePath", image.getAbsolutePath()).commit();
        // The last argument, "shot-1", comes back as the category in the diagnostics upload.
        IssueActivity.start(image.getAbsolutePath(), "capture_issue", "shot-1");
        IssueActivity form = host.open(IssueActivity.class);
        form.binding.inputField.setText(summary);
        form.binding.secondaryInput.setText("Tapped save twice");
        return form;
    }

    private static String text(IssueServer.Upload upload) {
        return new String(upload.bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void submitSendsTheIssueWithItsThreeFilesAndThanksTheUser() throws Exception {
        IssueActivity form = openForm("widget-1", "Save fails");
        assertEquals(View.VISIBLE, form.binding.previewLayout.getVisibility());
        assertNotNull(form.binding.attachmentImage.getDrawable());
        assertEquals(View.GONE, form.binding.attachmentLabel.getVisibility());

        // The second click lands while the first send is running; the counts below show it starts
        // no second issue.
        form.binding.submitButton.performClick();
        form.binding.submitButton.performClick();
        assertEquals(View.VISIBLE, form.binding.progress.getVisibility());
        host.settleUntil(() -> !form.presenter.uploading);

        assertEquals(1, server.issues.size());
        // Three uploads: the captured file, the collected log and the diagnostics JSON.
        assertEquals(3, server.uploads.size());
        JsonObject issue = server.issues.get(0);
        assertEquals("Save fails", issue.get("summary").getAsString());
        assertEquals("Tapped save twice", issue.get("description").getAsString());
        assertEquals(Build.MODEL, issue.get("model").getAsString());
        assertEquals(host.app.getPackageName(), issue.get("appPackage").getAsString());
        assertEquals("Android", issue.get("operatingSystemName").getAsString());
        JsonArray ids = issue.getAsJsonArray("newAttachments");
        IssueServer.Upload content = server.uploads.get(ids.get(0).getAsString());
        IssueServer.Upload log = server.uploads.get(ids.get(1).getAsString());
        IssueServer.Upload diagnostics = server.uploads.get(ids.get(2).getAsString());
        assertEquals("image/jpeg", content.contentType);
        assertArrayEquals(Files.readAllBytes(image.toPath()), content.bytes);
        assertEquals("text/plain", log.contentType);
        assertTrue(log.fileName.endsWith("_inkmark_logs.log"));
        // The log upload carries lines logged in this process, here "Network is available".
        assertTrue("the app's own log", text(log).contains("Network is available"));
        assertEquals("text/json", diagnostics.contentType);
        assertEquals("shot-1", JsonParser.parseString(text(diagnostics)).getAsJsonObject().get("category").getAsString());

        assertTrue(form.isFinishing());
        assertNull(prefs.getString("filePath", null));
        OnBoardingScreen thanks = host.open(OnBoardingScreen.class);
        // The thank-you screen closes itself at 5000 ms: not yet at 4900, finished after a further
        // 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(thanks.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(thanks.isFinishing());
    }

    @Test
    public void formPlaysTheAttachmentOpensTheWebsiteAndCloses() {
        IssueActivity form = openForm("widget-1", "");
        form.binding.playButton.performClick();
        Intent play = shadowOf(host.app).getNextStartedActivity();
        assertEquals("video/mp4", play.getType());
        assertEquals(image.getAbsolutePath(), play.getData().toString());
        form.binding.linkText.performClick();
        assertEquals("https://www.bugreporter.example/", shadowOf(host.app).getNextStartedActivity().getDataString());
        form.binding.closeButton.performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void emptySummaryShowsTheSummaryErrorAndSendsNothing() throws Exception {
        // Two spaces fail the same way an empty summary does.
        IssueActivity form = openForm("widget-1", "  ");
        form.binding.submitButton.performClick();
        host.settle();
        assertEquals(View.VISIBLE, form.binding.errorView.getVisibility());
        assertEquals("Summary is required", form.binding.errorText.getText().toString());
        assertEquals(host.app.getColor(R.color.redpenred), form.binding.inputLabel.getCurrentTextColor());
        // The field's background becomes the controller's own error drawable.
        assertEquals(form.uiController.errorDrawable, form.binding.inputField.getBackground());
        // Validation fails before any send starts, so uploading never turns on and nothing reaches
        // the server.
        assertFalse(form.presenter.uploading);
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void offlineShowsInternetNotAvailable() throws Exception {
        IssueActivity form = openForm("widget-1", "Save fails");
        // Going offline only after the form opened shows that the check happens at submit time.
        host.online(false);
        form.binding.submitButton.performClick();
        host.settle();
        assertEquals("Internet not available", form.binding.errorText.getText().toString());
        assertEquals(View.VISIBLE, form.binding.errorView.getVisibility());
        assertFalse(form.presenter.uploading);
    }

    @Test
    public void serverRefusalIsShownAndSubmitCanBeTriedAgain() throws Exception {
        // A blank widget id makes the server answer Bad Request, which the form shows as its error
        // text.
        IssueActivity form = openForm(" ", "Save fails");
        form.binding.submitButton.performClick();
        host.settleUntil(() -> !form.presenter.uploading);
        assertEquals(View.VISIBLE, form.binding.errorView.getVisibility());
        assertEquals("Bad Request", form.binding.errorText.getText().toString());
        // The submit label is back, so the button can be used again after the failure.
        assertEquals(View.VISIBLE, form.binding.submitLabel.getVisibility());
        assertTrue(server.issues.isEmpty());

        // With a valid id in the stored widgetId, a second submit from the same form succeeds, so
        // the id is read from preferences when sending.
        prefs.edit().putString("widgetId", "widget-1").commit();
        form.binding.submitButton.performClick();
        host.settleUntil(() -> !form.presenter.uploading);
        assertEquals(1, server.issues.size());
    }

    @Test
    public void logcatThatCannotStartIsReportedInTheLogFile() throws Exception {
        File logcat = new File("stubs/bin/logcat");
        IssueActivity form = openForm("widget-1", "Save fails");
        // Clearing the execute bit for all users on this file makes starting logcat fail.
        logcat.setExecutable(false, false);
        try {
            form.binding.submitButton.performClick();
            host.settleUntil(() -> !form.presenter.uploading);
        } finally {
            // Restored in finally so later tests can run logcat even if this one fails.
            logcat.setExecutable(true, false);
        }
        assertEquals(1, server.issues.size());
        String logId = server.issues.get(0).getAsJsonArray("newAttachments").get(1).getAsString();
        // The issue is still sent, and the start failure's message appears in the log upload.
        assertTrue(text(server.uploads.get(logId)).contains("Cannot run program \"logcat\""));
    }

    @Test
    public void logcatIsReadOffTheMainThread() throws Exception {
        AtomicReference<Thread> reader = new AtomicReference<>();
        // The callback records the thread that delivers the collected log.
        LogCollector.collectLogcat(log -> reader.set(Thread.currentThread()));
        host.settleUntil(() -> reader.get() != null);
        // That thread differs from the main looper's thread, so reading logcat does not hold up
        // the UI.
        assertNotSame(Looper.getMainLooper().getThread(), reader.get());
    }
}
