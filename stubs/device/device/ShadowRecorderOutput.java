/*
 * Stand-in for the device's video recorder, which Robolectric lacks: its MediaRecorder shadow keeps
 * settings and states but writes nothing. This one creates the output file at prepare(), as a
 * device does, wherever the recorder was pointed (a path, or a media store entry's descriptor),
 * and when recording ends makes the video known to the media metadata retriever (size, duration
 * and a frame), so that thumbnails of it work as on a device.
 */
package device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowRecorderOutput extends ShadowMediaRecorder {
    private long startedAt = -1;

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        File file = output();
        file.getParentFile().mkdirs();
        try {
            // Writes no bytes: the file stays empty, unlike a device's recording.
            new FileOutputStream(file, true).close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        finish();
        super.stop();
    }

    @Implementation
    @Override
    protected void reset() {
        finish();
        super.reset();
    }

    private File output() {
        return getOutputPath() != null ? new File(getOutputPath()) : MediaStoreStandIn.fileOf(getOutputFileDescriptor());
    }

    /** The recording's end: the file now holds a video of the recorded length. */
    private void finish() {
        if (startedAt < 0) {
            return;
        }
        String path = output().getAbsolutePath();
        long durationMs = SystemClock.uptimeMillis() - startedAt;
        startedAt = -1;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(getVideoWidth()));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(getVideoHeight()));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // A blank frame, keyed at mid-length in microseconds (4000 ms gives 2000000).
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2,
                Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888));
    }
}
