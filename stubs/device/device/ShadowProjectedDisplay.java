/*
 * Stand-in for the device's screen, which Robolectric lacks: the projection's virtual display is
 * real, but nothing draws into its surface. This shadow creates the real display, then draws a
 * frame into the surface every 100 ms of the main looper's clock until the display is released.
 */
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = MediaProjection.class, isInAndroidSdk = false)
public class ShadowProjectedDisplay {
    public static final long FRAME_MS = 100;

    @RealObject
    private MediaProjection realProjection;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        VirtualDisplay display = reflector(ProjectionReflector.class, realProjection)
                .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            private int frame;

            @Override
            public void run() {
                if (display.getToken() == null) {
                    return;
                }
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawColor(++frame % 2 == 0 ? Color.WHITE : Color.BLUE);
                surface.unlockCanvasAndPost(canvas);
                main.postDelayed(this, FRAME_MS);
            }
        }, FRAME_MS);
        return display;
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                            Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }
}
