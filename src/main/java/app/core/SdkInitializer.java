/*
 * Sets up the SDK. The constructor stores the Application, saves the widget id, and installs a
 * crash handler. That handler serializes the uncaught Throwable to SharedPreferences and then
 * hands it to the previous handler. start registers an accelerometer shake listener when
 * DEVICE_SHAKE was requested. On a background thread, start also turns any stored crash into a
 * stack-trace file and an issue upload. Both steps share the "alredorSDK" preferences file, under
 * the keys "widgetId" and "crashException".
 */
package app.core;

import ai.alredor.capture.sdk.model.IssueContent;
import ai.alredor.capture.sdk.model.IssueModelHolder;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;
import ai.alredor.capture.sdk.utils.AlredorInvocationEvent;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import app.capture.internal.DeviceInfoCollector;
import app.capture.internal.LogCollector;
import app.capture.internal.LogReportHandler;
import app.capture.upload.AuthCallback;
import app.capture.upload.IssueUploader;
import recording.RecordingFileManager;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SdkInitializer {

    public final List<AlredorInvocationEvent> events;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public SdkInitializer(@NonNull Application application, @NonNull String widgetId, @NonNull List<AlredorInvocationEvent> events) {
        // Must run first, because saveWidgetId reads the Application back from ApplicationHolder.
        ApplicationHolder.init(application);
        this.events = events;
        saveWidgetId(widgetId);
        // Captured before it is replaced, so each new SdkInitializer chains to whatever handler
        // was installed before it, including one set by an earlier SdkInitializer.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reportCrash(application, t, e));

    }


    private void reportCrash(Application application, Thread t, Throwable e) {

        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = application.getSharedPreferences("alredorSDK", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(e);

        editor.putString("crashException", json);
        // commit writes synchronously, so the crash is stored before control passes to the default
        // handler.
        editor.commit();

        // re-throw critical exception further to the os (important)
        assert defaultHandler != null;
        defaultHandler.uncaughtException(t, e);
    }

    public void start() {
        // The list is read only here, so events added after start do not register the shake
        // listener.
        if (events.contains(AlredorInvocationEvent.DEVICE_SHAKE)) {

            // if we have to launch AlredorWidgetScreen on shake device

            ShakeDetector shakeDetector = new ShakeDetector();
            // Opens the widget screen on every detected shake.
            shakeDetector.listener = AlredorWidgetScreen::start;

            //set up listening of sensor event.
            SensorManager sensorManager = (SensorManager) ApplicationHolder.getInstance().getApplication().getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }


        // uploads a crash stored by the uncaught exception handler, if there is one
        Thread t = new Thread() {

            public void run() {
                SharedPreferences sharedPreferences = ApplicationHolder.getInstance().getApplication().getSharedPreferences("alredorSDK", Context.MODE_PRIVATE);
                // A missing key yields the "" default, so nothing is uploaded when no crash was
                // stored.
                if (!TextUtils.isEmpty(sharedPreferences.getString("crashException", ""))) {
                    Gson gson = new Gson();
                    // Rebuilt as the base Throwable type, not as the original exception subclass.
                    Throwable e = gson.fromJson(sharedPreferences.getString("crashException", ""), Throwable.class);

                    Application application = ApplicationHolder.getInstance().getApplication();

                    final DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector();
                    deviceInfoCollector.collectDeviceInfo();
                    // Local time and zone in the default locale, with the date parts separated by
                    // colons; it is appended to the summary after the app name.
                    String deviceDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss (z)", Locale.getDefault()).format(new Date());
                    String summary = "Application Crash - " + IssueModelHolder.getInstance().getAppName() + " - " + deviceDate;

                    final String fileName = "crashFile.txt";
                    String filePath = null;
                    // The returned directory is joined to the file name with no separator added
                    // here.
                    String storageDir = RecordingFileManager.createStorageDirectory(application.getApplicationContext(), "/Alredor/crash/");

                    try {
                        String path = storageDir + fileName;
                        // Try-with-resources closes the writer even when append throws. filePath
                        // is set only after a successful write, so a failure leaves it null.
                        try (FileWriter writer = new FileWriter(path)) {
                            writer.append(LogCollector.stackTraceToString(e));
                            writer.flush();
                        }
                        filePath = path;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    final IssueUploader uploader = new IssueUploader();
                    // Argument order is attachment id, file name, summary, description, type. The
                    // description is the summary without the date.
                    final IssueContent card = new IssueContent(
                            null,
                            filePath, summary,
                            "Application Crash - " + IssueModelHolder.getInstance().getAppName(),
                            "crash_issue"
                    );
                    // The card and device info go to submitIssue before uploader.metadata is read
                    // and sent. The listener is assigned before sendMetadata is enqueued, and
                    // AuthCallback receives the uploader itself.
                    uploader.submitIssue(card, deviceInfoCollector);
                    uploader.listener = new LogReportHandler(application);
                    uploader.apiService.sendMetadata(uploader.metadata).enqueue(
                            new AuthCallback(uploader)
                    );

                }
            }
        };
        // Runs off the calling thread, so the preference read, file write and upload setup do not
        // block the caller of build.
        t.start();
    }

    /**
     * Declared final, so a subclass cannot change it while the constructor is calling it.
     */
    public final void saveWidgetId(@NonNull String widgetId) {
        Application context = ApplicationHolder.getInstance().getApplication();
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("alredorSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("widgetId", widgetId);
        editor.commit();
    }
}
