/*
 * Stand-in for the device's image buffers, which Robolectric lacks: in its LEGACY graphics mode an
 * ImageReader image has no planes. This gives each image the one RGBA plane a device gives it
 * (pixel stride 4, row stride width * 4, a direct buffer).
 */
package device;

import android.media.Image;
import android.media.ImageReader;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowProjectedImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Image image;

    @Implementation
    protected Image.Plane[] getPlanes() throws ReflectiveOperationException {
        int rowStride = image.getWidth() * 4;
        // A fresh zero-filled buffer each call; a device's plane holds the frame.
        ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * image.getHeight());
        Class<?> planeType = Class.forName(ImageReader.class.getName() + "$SurfaceImage$SurfacePlane");
        Constructor<?> plane = planeType.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        plane.setAccessible(true);
        return new Image.Plane[] {(Image.Plane) plane.newInstance(image, rowStride, 4, pixels)};
    }
}
