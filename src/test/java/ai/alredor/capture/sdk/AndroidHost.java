/*
 * Acts as the device for each test under Robolectric. The constructor clears the static state the
 * SDK keeps, marks the network online, registers a MediaStore provider and makes Retrofit take its
 * Android path, so it must run before the test touches the SDK. The test then drives the SDK and
 * calls settle or settleUntil, which idle the main looper and carry out queued service starts and
 * stops and activity finishes. open picks up an activity the SDK launched. Because activities and
 * services track everything running, one host serves one test.
 */
package ai.alredor.capture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.screenshot.ImageReceiver;
import ai.alredor.capture.sdk.screenshot.RecordingReceiver;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;
import ai.alredor.capture.sdk.ui.IssueActivity;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.MediaStore;

import app.capture.internal.LogCollector;
import app.capture.upload.RetrofitFactory;

import device.MediaStoreStandIn;

import issueserver.IssueServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays Android's part in the tests: resets the SDK's process-wide state, starts the activities
 * and services the SDK asks for, stops them when asked, and runs the main looper.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of activities started through open; settle drops and destroys each one once its
     * activity is finishing.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One controller per service class, like the single running instance on Android: a repeated
     * start reuses it and only delivers another start command. Insertion order keeps iteration
     * predictable.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    AndroidHost() throws Exception {
        // A new process: no SDK state survives from another test.
        setStatic(AlredorWidget.class, "instance", null);
        ((List<?>) getStatic(AlredorWidget.class, "alredorInvocationEventList")).clear();
        // The default bus is cached in this static, so clearing it makes the next getDefault build
        // a fresh bus with no subscribers left from an earlier test.
        setStatic(EventBus.class, "defaultInstance", null);
        AlredorWidgetScreen.launched = false;
        IssueActivity.launched = false;
        ScreenCaptureService.isRunning = false;
        ImageReceiver.instance = null;
        RecordingReceiver.instance = null;
        RetrofitFactory.prefs = null;
        LogCollector.logBuilder = null;
        RetrofitFactory.authToken = "";
        online(true);
        // Content resolver calls to the MediaStore authority go to MediaStoreStandIn, so the SDK's
        // MediaStore calls need no device.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Retrofit hands callbacks to the main thread where it sees Android's VM, as on a device.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Initializing the class now runs its static platform check while the property reads
            // Dalvik; the finally restores the real VM name even if loading throws.
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Starts the issue server stand-in on this machine and points the SDK at it. */
    IssueServer startIssueServer() throws Exception {
        IssueServer server = new IssueServer().start();
        // apiBaseUrl is static, so every request the test triggers after this goes to the server
        // just started.
        RetrofitFactory.apiBaseUrl = server.baseUrl();
        return server;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("alredorSDK", Context.MODE_PRIVATE);
    }

    void online(boolean online) {
        // Online adds the Wi-Fi transport to the active network; offline leaves its capabilities
        // empty, which the offline form test shows the SDK reads as no internet.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the activity the SDK asked for last, which must be of the given class. */
    <T extends Activity> T open(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each launch can be opened only
        // once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the returned activity is
        // already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The user comes back to this activity from another screen. */
    void resume(Activity activity) {
        // Pause then resume fires onPause and onResume again, as returning from another screen
        // does; an activity not opened here is left alone.
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
    }

    /** Runs the main looper and carries out what the SDK asked of Android until nothing is left. */
    void settle() {
        // Each step can make more work, since starting or destroying a service or activity may
        // post messages or start others, so passes repeat until one finds nothing to do.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                startService(intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                busy = true;
                // A stop for a service never started here finds no controller and is only consumed
                // from the queue.
                ServiceController<? extends Service> controller = services.remove(classOf(intent));
                if (controller != null) {
                    controller.destroy();
                }
            }
            // The entries are copied first because services changes inside the loop; stopSelf only
            // marks the shadow, so the host destroys the service itself.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    busy = true;
                    services.remove(e.getKey());
                    e.getValue().destroy();
                }
            }
            // Finishing activities go through pause, stop and destroy, as Android would take them
            // after finish().
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    busy = true;
                    activities.remove(controller);
                    controller.pause().stop().destroy();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> type = (Class<? extends Service>) classOf(intent);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        // Each start delivers flags 0 and start id 1, however many starts came before.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Settles until done() holds, waiting for work on other threads (the network). */
    void settleUntil(BooleanSupplier done) throws InterruptedException {
        // Thirty seconds in all for network threads; the condition is checked after each settle,
        // so one already true returns without sleeping.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            settle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The pause lets responses arrive on other threads before the next pass runs their
            // callbacks on the main looper.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // Null if the service was never started or settle has already destroyed it.
        return controller == null ? null : (T) controller.get();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
