/*
 * Checks crash handling end to end against the local IssueServer. crash() raises a crash through
 * the default uncaught-exception handler, then proves the crash was stored in preferences and
 * passed on. Each test then initializes the SDK again, as a new app start does, and waits for the
 * stored report to be sent or refused. setUp and tearDown swap the process's default handler so
 * the one installed here does not outlive the test.
 */
package ai.alredor.capture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

import issueserver.IssueServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 9: a crash is kept, handed on, and sent as an issue on the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * The handler in place before the test, put back in tearDown.
     */
    private final Thread.UncaughtExceptionHandler processHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Holds whatever throwable reaches the handler installed in setUp; null until then.
     */
    private final AtomicReference<Throwable> handedOn = new AtomicReference<>();
    private AndroidHost host;
    private IssueServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = host.startIssueServer();
        prefs = host.prefs();
        // The platform's handler, which ends the process on a device.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
    }

    @After
    public void tearDown() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(processHandler);
    }

    private void crash(String widgetId) {
        AlredorWidget.getInstance().initialize(host.app, widgetId).build();
        IllegalStateException crash = new IllegalStateException("boom in checkout");
        // As on a device, the platform logs the crash before any uncaught-exception handler runs.
        Log.e("AndroidRuntime", "FATAL EXCEPTION: main", crash);
        // Calls whichever handler is default after build, on the current thread, as the platform
        // would for a crash there.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get());
        // The text stored under crashException must hold at least the crash message.
        assertTrue(prefs.getString("crashException", "").contains("boom in checkout"));
    }

    @Test
    public void storedCrashIsSentOnTheNextStartAndThenRemoved() throws Exception {
        crash("widget-1");
        AlredorWidget.getInstance().initialize(host.app, "widget-1").build();
        // Removal of the stored crash marks the send as finished.
        host.settleUntil(() -> prefs.getString("crashException", null) == null);

        assertEquals(1, server.issues.size());
        JsonObject issue = server.issues.get(0);
        assertTrue(issue.get("summary").getAsString().startsWith("Application Crash - "));
        IssueServer.Upload trace = server.uploads.get(issue.getAsJsonArray("newAttachments").get(0).getAsString());
        assertEquals("crashFile.txt", trace.fileName);
        String text = new String(trace.bytes, StandardCharsets.UTF_8);
        assertTrue(text.contains("boom in checkout"));
        // The stack trace is sent, not just the message: a frame of crash() must appear in it.
        assertTrue(text.contains("CrashReportTest.crash"));
    }

    @Test
    public void storedCrashStaysWhenTheServerRefuses() throws Exception {
        // A blank widget id makes the server refuse the calls.
        crash(" ");
        AlredorWidget.getInstance().initialize(host.app, " ").build();
        // No issue arrives to wait for, so the test waits for the report handler's log entry
        // instead, then checks that the crash is still stored.
        host.settleUntil(() -> !ShadowLog.getLogsForTag("LogReportHandler").isEmpty());
        assertTrue(server.issues.isEmpty());
        assertNotNull(prefs.getString("crashException", null));
    }
}
