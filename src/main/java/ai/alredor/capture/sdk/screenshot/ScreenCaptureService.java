/*
 * Records the screen to an MPEG-4 file. A start intent carrying the projection result code and
 * data makes it a foreground service, then it prepares a MediaRecorder with surface input, obtains
 * a MediaProjection, mirrors the screen into a virtual display that draws onto the recorder's
 * surface, and starts recording. Each step after going foreground has its own try/catch, so a
 * failure is logged and the later steps still run. RecordingReceiver broadcasts the output path
 * and attachment id with true on start and false in onDestroy. The static isRunning flag is set in
 * onCreate and cleared in onDestroy. Any intent that is not a full start command stops the
 * service.
 */
package ai.alredor.capture.sdk.screenshot;

import static android.os.Build.VERSION.SDK_INT;

import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.core.ApplicationHolder;
import app.capture.internal.NotificationHelper;
import app.capture.internal.AlredorUtils;
import app.capture.internal.StringUtils;
import recording.RecordingFileManager;
import recording.VideoSizeCalculator;

import java.io.IOException;
import java.util.Objects;

public class ScreenCaptureService extends Service {
    /**
     * Dots per inch for the virtual display, from the "density" extra, defaulting to 1.
     */
    public int density;
    public RecordingFileManager outputConfig;
    public int resultCode;
    public MediaProjection mediaProjection;
    public MediaRecorder recorder;
    public VirtualDisplay virtualDisplay;
    public Handler handler;
    public int width;
    public int height;
    /**
     * Rotation hint in degrees from the "orientation" extra; 400 is the default when the extra is
     * absent, and prepareRecorder then sets no hint.
     */
    public int orientation;
    /**
     * Set only by a full start command; onDestroy sends the stop broadcast only when it is
     * non-null.
     */
    public Intent lastIntent;
    public ContentResolver resolver;
    public ContentValues pendingValues;
    public Uri fileUri;
    public Intent projectionData;
    public static boolean isRunning = false;
    public String outputPath;
    public String attachmentId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates an Intent to stop the service.
     *
     * @return Intent to stop the service.
     */
    public static Intent createStopIntent() {
        Intent intent = new Intent(
                ApplicationHolder.instance.application,
                ScreenCaptureService.class
        );
        // This intent lacks RESULT_CODE and DATA, so in onStartCommand it falls to the branch that
        // stops the service; because it names this class, stopService also accepts it.
        intent.putExtra("ACTION", "STOP");
        return intent;
    }

    public static void attachActionReceiver(RecordingReceiver.RecordingListener listener) {
        // getInstance is called before the static instance field is written through.
        RecordingReceiver.getInstance();
        RecordingReceiver.instance.parentUI = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_RECEIVER");
        // From Android 13, runtime registration takes an export flag; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching this receiver.
        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApplicationHolder.instance.application.registerReceiver(
                    RecordingReceiver.instance,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
            );
        } else {
            ApplicationHolder.instance.application.registerReceiver(
                    RecordingReceiver.instance,
                    filter
            );
        }
    }

    public static void detachActionReceiver() {
        // Pairs with attachActionReceiver; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        ApplicationHolder.instance.application.unregisterReceiver(RecordingReceiver.getInstance());
    }

    // Prepare the MediaRecorder
    public final void prepareRecorder() {
        // Create Alredor video output file
        outputConfig = new RecordingFileManager();
        // Copied into fields because onDestroy needs the resolver, values and URI to publish the
        // file after recording ends.
        resolver = outputConfig.resolver;
        pendingValues = outputConfig.values;
        fileUri = outputConfig.uri;
        // The file path for video on all SDK versions, used for the recording broadcast
        outputPath = outputConfig.filePath;
        attachmentId = outputConfig.uuid;

        // Initialize MediaRecorder based on the Android version
        if (SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 (S) adds a Context constructor and deprecates the no-argument one.
            recorder = new MediaRecorder(ApplicationHolder.instance.application);
        } else {
            recorder = new MediaRecorder();
        }

        // Pattern is to initialize,configure and then prepare
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // MediaRecorder requires this order: source, then output format, then encoder, output and
        // size settings, then prepare; calling them out of order throws IllegalStateException.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (orientation != 400) {
            recorder.setOrientationHint(orientation);
        }

        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        // Set output file path
        if (outputConfig.fileDescriptor != null) {
            recorder.setOutputFile(outputConfig.fileDescriptor);
        } else {
            recorder.setOutputFile(outputPath);
        }

        // Retrieve the default video bitrate from CamcorderProfile
        CamcorderProfile profile;
        int videoBitrate;
        // CamcorderProfile.get throws a RuntimeException for an unsupported quality, so 720P, 480P
        // and LOW are tried in turn. Only the bitrate is taken, and the frame size stays the
        // screen size.
        try {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } catch (RuntimeException ex1) {
            try {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } catch (RuntimeException ex2) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        }
        videoBitrate = profile.videoBitRate;

        // Width and height come from VideoSizeCalculator in onStartCommand, which runs before this
        // method.
        recorder.setVideoSize(width, height);
        recorder.setVideoEncodingBitRate(videoBitrate);
        recorder.setVideoFrameRate(30);

        try {
            // A failed prepare is only printed; the later getSurface and start calls then throw,
            // and onStartCommand catches and logs those.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Stop screen capture
    public final void stopCapture() {
        // Passing true also removes the recording notification.
        stopForeground(true);

        // The display is released first, so frames stop flowing into the recorder's surface before
        // the recorder is reset.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // reset returns the recorder to its idle state without calling stop, and release frees
        // its codec and encoder; the listener is cleared first so teardown raises no callbacks.
        if (recorder != null) {
            recorder.setOnErrorListener(null);
            recorder.reset();
            recorder.release();
        }
        if (handler != null) {
            // The stop is posted through the main-looper handler, and clearing the field lets a
            // second teardown skip it. Nothing is posted while the handler is still null.
            handler.post(() -> {
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        RecordingFileManager.createStorageDirectory(getApplicationContext(), "/Alredor/record");

        // The thread prepares its own looper, but the handler is built on the main looper, so
        // callbacks given this handler run on the main thread. The field stays null until this
        // thread runs.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler(Looper.getMainLooper());
                Looper.loop();
            }
        }.start();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // All three extras must be present and ACTION must equal "START"; Objects.equals treats a
        // missing action string as not equal.
        boolean isStartCommand =
                intent.hasExtra("RESULT_CODE") && intent.hasExtra("DATA") && intent.hasExtra(
                        "ACTION") && Objects.equals(intent.getStringExtra("ACTION"),
                        "START");

        if (isStartCommand) {
            // Pause and resume are chosen by the intent action, so such intents must also pass the
            // start check above. MediaRecorder.pause and resume exist from API 24 (N) and are
            // skipped below it.
            String action = intent.getAction();
            if (action != null && action.equals("pause")) {
                if (SDK_INT >= Build.VERSION_CODES.N) {
                    recorder.pause();
                }
            } else if (action != null && action.equals("resume")) {
                if (SDK_INT >= Build.VERSION_CODES.N) {
                    recorder.resume();
                }
            } else {
                // Any other start command begins a new recording from the extras.
                lastIntent = intent;
                orientation = intent.getIntExtra("orientation", 400);
                resultCode = lastIntent.getIntExtra("RESULT_CODE", -1);
                projectionData = lastIntent.getParcelableExtra("DATA");
                // Initialize VideoSizeCalculator to compute width and height
                VideoSizeCalculator videoSizeCalculator = new VideoSizeCalculator();
                videoSizeCalculator.context = this;
                height = videoSizeCalculator.computeVideoSize().height;
                width = videoSizeCalculator.computeVideoSize().width;
                density = lastIntent.getIntExtra("density", 1);

                // Start foreground service
                if (SDK_INT >= Build.VERSION_CODES.O) {
                    // A service started for media projection has to be in the foreground before
                    // the projection is requested below; the same notification id is used by
                    // ScreenshotService.
                    startForeground(1337, NotificationHelper.createRecordingNotification(this));
                } else {
                    startForeground(1337, new Notification());
                }

                // Prepare media recorder
                try {
                    prepareRecorder();
                } catch (Exception exc) {
                    Log.e("ScreenCaptureService",
                            StringUtils.isNullOrBlank(exc.getMessage()) ? "Exception message is empty" : exc.getMessage(),
                            exc);
                }

                // Create media projection
                try {
                    // requireNonNull throws when the system service is missing, and the catch
                    // below logs it like any other failure here.
                    mediaProjection =
                            ((MediaProjectionManager) Objects.requireNonNull(getSystemService(
                                    MEDIA_PROJECTION_SERVICE))).getMediaProjection(resultCode,
                                    projectionData);
                } catch (Exception exc) {
                    Log.e("ScreenCaptureService",
                            StringUtils.isNullOrBlank(exc.getMessage()) ? "Exception message is empty" : exc.getMessage(),
                            exc);
                }

                // Create virtual display
                try {
                    // The projection refuses a virtual display until a callback is registered.
                    mediaProjection.registerCallback(new MediaProjection.Callback() { }, handler);
                    // The display has the recorder's size and density and renders into the
                    // recorder's input surface, so screen frames become video frames.
                    virtualDisplay = mediaProjection.createVirtualDisplay(
                            "ScreenCaptureService",
                            width,
                            height,
                            density,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                            recorder.getSurface(),
                            null,
                            handler
                    );
                } catch (Exception exc) {
                    Log.e("ScreenCaptureService",
                            StringUtils.isNullOrBlank(exc.getMessage()) ? "Exception message is empty" : exc.getMessage(),
                            exc);
                }

                // Start recording
                try {
                    // The start broadcast and saved path are reached only if start succeeds; a
                    // failure shows the encoder toast instead.
                    recorder.start();
                    RecordingReceiver.getInstance().sendRecordingBroadcast(
                            outputPath, true, attachmentId);

                    SharedPreferences sharedPreferences = this.getApplicationContext()
                            .getSharedPreferences("alredorSDK", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString("filePath", outputPath);
                    // commit writes synchronously, so the path is on disk before this method
                    // returns.
                    editor.commit();

                } catch (Exception exc) {
                    AlredorUtils.showToast("Unsupported video encoder detected");
                    Log.e("ScreenCaptureService",
                            StringUtils.isNullOrBlank(exc.getMessage()) ? "Exception message is empty" : exc.getMessage(),
                            exc);
                }
            }
        } else {
            // Both outcomes stop the service; the STOP check does not change what happens.
            boolean isStopCommand =
                    intent.hasExtra("ACTION") && Objects.equals(intent.getStringExtra("ACTION"), "STOP");

            if (isStopCommand) {
                stopSelf();
            } else {
                stopSelf();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCapture();
        // Without a prior start, no start broadcast was sent, so no stop broadcast follows.
        if (lastIntent != null) {
            RecordingReceiver.getInstance().sendRecordingBroadcast(
                    outputPath, false, attachmentId);
        }
        // Once writing ends the file is closed, and clearing is_pending makes the MediaStore video
        // visible to other apps.
        if (SDK_INT > Build.VERSION_CODES.Q && pendingValues != null) {
            // Applies above Android Q only; the descriptor is closed before publishing, so the
            // file is complete when it becomes visible.
            try {
                if (outputConfig.parcelFileDescriptor != null) {
                    outputConfig.parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing drops the earlier insert values, so the update changes only is_pending.
            pendingValues.clear();
            pendingValues.put("is_pending", 0);
            resolver.update(fileUri, pendingValues, null, null);
        }
        isRunning = false;
    }

}
