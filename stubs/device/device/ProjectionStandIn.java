/*
 * Stand-in for the device's system side of a screen projection, which Robolectric lacks: the
 * IMediaProjection that the system's consent dialog hands to the app. The real
 * MediaProjectionManager.getMediaProjection turns the consent result into a working MediaProjection.
 */
package device;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public class ProjectionStandIn extends IMediaProjection.Default {
    private final Binder binder = new Binder();
    private IMediaProjectionCallback callback;

    public ProjectionStandIn() {
        binder.attachInterface(this, IMediaProjection.class.getName());
    }

    /** The data of the consent dialog's RESULT_OK answer, carrying this projection. */
    public Intent consent() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() throws RemoteException {
        if (callback != null) {
            callback.onStop();
        }
    }
}
