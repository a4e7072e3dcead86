/*
 * Receives screenshot broadcasts and hands the captured image to the ImageListener held in
 * parentUI. Other code gets the receiver through getInstance, so the listener must be set on that
 * shared object. onReceive reads the path and id extras, loads a bitmap from the path, and passes
 * the bitmap, path and id to the listener. Any failure shows a toast and is logged instead of
 * propagating.
 */
package ai.alredor.capture.sdk.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import app.capture.internal.AlredorUtils;
import app.capture.internal.StringUtils;

/**
 * Singleton for screenshot related operations
 */
public class ImageReceiver extends BroadcastReceiver {
    public static ImageReceiver instance;
    public ImageListener parentUI;

    /** Returns the shared instance, creating it on first use */
    public static ImageReceiver getInstance() {
        if (instance == null)
            instance = new ImageReceiver();
        return instance;
    }

    /**
     * Implement this in UI to get screenshot location.
     */
    public interface ImageListener {
        void onImageCaptured(Bitmap bmp, String shotImage, String attachmentId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String shotImage = intent.getStringExtra("shotImage");
        final String attachmentId = intent.getStringExtra("attachmentId");
        int imageCount = intent.getIntExtra("imageCount",0);

        // Only a broadcast whose imageCount extra equals 5 is handled. If the extra is missing it
        // reads as 0, so the broadcast is dropped.
        if (imageCount == 5) {
            try {
                // With no listener set, the bitmap file is not loaded at all.
                if(this.parentUI!=null) {
                    Bitmap bmp = AlredorUtils.loadBitmapFromFile(shotImage);
                    this.parentUI.onImageCaptured(bmp,shotImage,attachmentId);
                }
            } catch (Exception e) {
                AlredorUtils.showToast("Something went wrong");
                Log.e("ScreenshotReceiver", StringUtils.isNullOrBlank(e.getMessage()) ? "Exception message is empty" : e.getMessage(), e);
            }
        }
    }
}
