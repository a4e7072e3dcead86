/*
 * Captures the screen as still images while a media projection is active. A start intent makes it
 * foreground and obtains the projection once, then setupVirtualDisplay mirrors the screen into an
 * ImageReader through a virtual display. Each frame the reader delivers is copied into a Bitmap
 * and written under the screenshots directory with a random UUID name, and every sixth saved frame
 * is announced by a broadcast carrying its path. OrientationListener rebuilds the display and
 * reader at the new size when the display rotation changes, and ProjectionCallback releases them
 * once the projection stops. The shared handler is bound to the main looper.
 */
package ai.alredor.capture.sdk.screenshot;

import static android.os.Build.VERSION.SDK_INT;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import app.core.ApplicationHolder;
import app.capture.internal.NotificationHelper;
import app.capture.internal.AlredorUtils;
import recording.RecordingFileManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.UUID;

public class ScreenshotService extends Service {
    public static int activeCount;
    public ImageReader imageReader;
    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;
    public Handler handler;
    /**
     * Width and height are the full screen size in pixels, rewritten by each setupVirtualDisplay
     * call; rotation is the last display rotation seen and starts at 0.
     */
    public int width, height, densityDpi, rotation;
    public Display display;
    public String saveDirectory;
    public OrientationListener orientationListener;
    /**
     * Frames saved since the last broadcast, kept between 0 and 5.
     */
    public int imageCount;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The returned path is the prefix for every saved frame.
        saveDirectory = RecordingFileManager.createStorageDirectory(
                getApplicationContext(),
                "/Alredor/screenshots/"
        );
        imageCount = 0;
        // The handler is built on the main looper, so reader and projection callbacks run on the
        // main thread. It stays null until this thread runs.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler(Looper.getMainLooper());
                Looper.loop();
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isStartCommand =
                intent.hasExtra("RESULT_CODE") && intent.hasExtra("DATA") && intent.hasExtra(
                        "ACTION") && Objects.equals(intent.getStringExtra("ACTION"),
                        "START");

        if (isStartCommand) {
            // Goes foreground before requesting the projection, which a media projection service
            // needs on newer Android versions.
            if (SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1337, NotificationHelper.createRecordingNotification(this));
            } else {
                startForeground(1337, new Notification());
            }

            int resultCode = intent.getIntExtra("RESULT_CODE", 0);
            Intent projectionData = intent.getParcelableExtra("DATA");
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

            // Only the first start creates a projection; later start commands while one is held
            // only refresh the foreground state.
            if (mediaProjection == null) {
                mediaProjection = mediaProjectionManager.getMediaProjection(
                        resultCode,
                        projectionData
                );
                // A null projection leaves the service in the foreground with nothing captured.
                if (mediaProjection != null) {
                    // System resources report the whole physical screen rather than an app window.
                    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                    densityDpi = metrics.densityDpi;
                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    display = windowManager.getDefaultDisplay();

                    // The projection refuses a virtual display until a callback is registered.
                    mediaProjection.registerCallback(
                            new ProjectionCallback(),
                            handler
                    );
                    // Called after the callback is registered, which the projection requires
                    // before it creates a virtual display.
                    setupVirtualDisplay();

                    orientationListener = new OrientationListener(getApplicationContext());
                    // Without an orientation sensor the listener stays off, and rotations do not
                    // rebuild the display.
                    if (orientationListener.canDetectOrientation()) {
                        orientationListener.enable();
                    }

                }
            }
        } else {
            boolean isStopCommand =
                    intent.hasExtra("ACTION") && Objects.equals(intent.getStringExtra("ACTION"), "STOP");
            if (isStopCommand) {
                // Teardown of the display, reader and listener happens in
                // ProjectionCallback.onStop once the projection stops.
                releaseProjection();
                stopSelf();
            } else {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    public final void releaseProjection() {
        if (handler != null) {
            // Does nothing while the handler is still null.
            handler.post(() -> {
                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
            });
        }
    }

    public final void setupVirtualDisplay() {
        // Read on every call, so a rotation swaps the values; for example, 1080×2400 in portrait
        // becomes 2400×1080 in landscape.
        width = Resources.getSystem().getDisplayMetrics().widthPixels;
        height = Resources.getSystem().getDisplayMetrics().heightPixels;

        // With two buffers, the system can write the next frame while one is held;
        // acquireLatestImage skips older pending ones.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);

        virtualDisplay = mediaProjection.createVirtualDisplay(
                "AlredorShot",
                width,
                height,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(),
                null,
                handler
        );

        // Set after the display exists; each frame then arrives on the handler's main-thread
        // looper.
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), handler);
    }

    public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            FileOutputStream fos = null;
            Bitmap bitmap = null;

            // Try-with-resources closes the image, which returns its buffer to the reader. A null
            // image means no new frame was ready.
            try (Image image = imageReader.acquireLatestImage()) {
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the image; for example, width 1080, pixel stride 4
                    // and row stride 4352 give 32 padding bytes, which is 8 extra pixels, so the
                    // bitmap is 1088 wide.
                    int rowPadding = rowStride - pixelStride * width;
                    // Create bitmap
                    bitmap = Bitmap.createBitmap(
                            width + rowPadding / pixelStride,
                            height,
                            Bitmap.Config.ARGB_8888
                    );
                    // The padded width makes the bitmap's byte layout match the buffer row for
                    // row.
                    bitmap.copyPixelsFromBuffer(buffer);
                    // Write bitmap to a file
                    String uuid = UUID.randomUUID().toString();
                    String fileAbsolutePath = saveDirectory + "/" + uuid + ".png";
                    fos = new FileOutputStream(fileAbsolutePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    // The count starts at 0 and goes up after each saved frame, so the broadcast
                    // fires on the sixth frame, then resets to 0 for the next six.
                    if(imageCount == 5) {
                        ImageReceiver.getInstance();
                        Intent intent = new Intent();
                        intent.setAction("ACTION_RECEIVER");
                        // Setting the package restricts delivery to receivers in this app.
                        intent.setPackage(ApplicationHolder.instance.application.getPackageName());
                        intent.putExtra("shotImage", fileAbsolutePath);
                        intent.putExtra("imageCount", imageCount);
                        intent.putExtra("attachmentId", uuid);
                        ApplicationHolder.instance.application.sendBroadcast(intent);
                        imageCount = 0;
                    } else {
                        imageCount++;
                    }
                }
            } catch (Exception exc) {
                // A failure skips this frame without changing the counter.
                AlredorUtils.showToast("Something went wrong");
                exc.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                // Recycling frees the pixel memory right away instead of waiting for collection.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    public class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Runs on the main-looper handler, the same thread that uses the reader in
            // onImageAvailable.
            handler.post(() -> {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                if (imageReader != null) {
                    imageReader.setOnImageAvailableListener(null, null);
                    imageReader.close();
                }
                if (orientationListener != null) {
                    orientationListener.disable();
                }
                // Unregistering drops the projection's reference to this callback.
                mediaProjection.unregisterCallback(ProjectionCallback.this);
            });
        }
    }

    public class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // onOrientationChanged fires often with raw sensor degrees, so only a change in
            // display rotation triggers a rebuild.
            final int rotationCurrent = display.getRotation();

            if (rotationCurrent != rotation) {
                rotation = rotationCurrent;

                try {
                    // The old display and reader are released first, and the old listener is
                    // cleared so it cannot fire on a closed reader.
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (imageReader != null) {
                        imageReader.setOnImageAvailableListener(null, null);
                        imageReader.close();
                    }
                    // Rebuilds with fresh metrics for the new orientation using the same
                    // projection; any failure is only printed.
                    setupVirtualDisplay();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }
}
