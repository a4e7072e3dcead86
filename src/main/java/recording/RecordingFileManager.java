/*
 * Decides where a new screen recording is written. Above Android 10 it inserts a MediaStore video
 * entry under Movies/Inkmark and opens a read-write descriptor for it. On older versions it builds
 * an mp4 path inside the app's external files directory. In both cases the constructor leaves
 * filePath and an mp4 fileName built from a fresh random UUID, and buildFileName offers the same
 * naming for other kinds of file.
 */
package recording;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.core.ApplicationHolder;
import app.capture.internal.StringUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Objects;
import java.util.UUID;

public class RecordingFileManager {

    public final String uuid;
    public String fileName;
    public String filePath;
    public FileDescriptor fileDescriptor = null;
    public ParcelFileDescriptor parcelFileDescriptor;
    public ContentValues values;
    public ContentResolver resolver;
    public Uri uri;
    public final Context context;

    public RecordingFileManager() {
        Context applicationContext = ApplicationHolder.getInstance().getApplication().getApplicationContext();
        context = applicationContext;

        uuid = UUID.randomUUID().toString();
        fileName = uuid + "_inkmark_attachments";

        // SDK_INT above Q means API 30 or later; API 29 itself takes the file-path branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            insertMediaStoreEntry();
        } else {
            setOutputPath(
                    createStorageDirectory(
                            applicationContext,
                            "/Inkmark/record"
                    )
            );
        }
    }

    @NonNull
    public static String buildFileName(String tag) {
        // Each known tag appends its suffix to a new random UUID. Any other tag yields the bare
        // UUID, and a null tag throws from the switch.
        switch (tag) {
            case "log":
                return UUID.randomUUID().toString() + "_inkmark_logs";
            case "diagnostic":
                return UUID.randomUUID().toString() + "_inkmark_diagnostics";
            case "attachment":
                return UUID.randomUUID().toString() + "_inkmark_attachments";
            default:
                return UUID.randomUUID().toString();
        }
    }

    public static String createStorageDirectory(@NonNull Context context, String subPath) {
        String filePath = null;
        File file;

        if ((file = context.getExternalFilesDir(null)) != null) {
            filePath = file.getAbsolutePath() + subPath;
            // The path is returned even when the directory could not be created, with only a log
            // line recording the failure. Null is returned only when getExternalFilesDir is null.
            if (!(file = new File(filePath)).exists() && !file.mkdirs()) {
                Log.e("FileLocationManager", "failed to create file storage directory.");
            }
        } else {
            Log.e("FileLocationManager", "failed to create file storage directory, getExternalFilesDir is null.");
        }

        return filePath;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void insertMediaStoreEntry() {
        resolver = context.getContentResolver();
        values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, "Movies/Inkmark");
        // The title and display name are set before setOutputPath appends ".mp4", so they hold the
        // name without the extension.
        values.put(MediaStore.Video.Media.TITLE, fileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        setOutputPath(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)));
        try {
            if (uri != null) {
                // The ParcelFileDescriptor is kept, so it stays open while the recorder writes
                // and the recording service can close it at the end.
                parcelFileDescriptor = Objects.requireNonNull(context.getContentResolver().openFileDescriptor(uri, "rw"));
                this.fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            }
        } catch (Exception e) {
            // On any failure the error is logged and fileDescriptor stays null.
            Log.e("FileLocationManager", StringUtils.isNullOrBlank(e.getMessage()) ? "Exception message is empty" : e.getMessage(), e);
        }
    }

    /**
     * Both branches leave fileName ending in ".mp4". Because fileName is extended in place, a
     * second call would append the extension again.
     */
    public final void setOutputPath(String outDir) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            fileName += ".mp4";
            filePath = outDir + File.separator + "/Inkmark" + File.separator + fileName;
        } else {
            filePath = outDir + File.separator + fileName + ".mp4";
            // Example: outDir "/d/files/Inkmark/record" with the name "u_inkmark_attachments"
            // gives filePath "/d/files/Inkmark/record/u_inkmark_attachments.mp4", and fileName
            // becomes "u_inkmark_attachments.mp4".
            fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        }
    }
}
