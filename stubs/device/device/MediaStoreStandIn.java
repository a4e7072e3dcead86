/*
 * Stand-in for the device's media store, which Robolectric lacks: an inserted video entry is the
 * file <shared folder>/<rest of the relative path>/<display name>.mp4, created and opened through this
 * provider, so that what is written to the entry's descriptor lands where a device puts it.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MediaStoreStandIn extends ContentProvider {
    private static final Map<FileDescriptor, File> OPENED = new WeakHashMap<>();
    private final Map<Long, File> entries = new HashMap<>();

    /** The entry's file behind a descriptor this provider opened, or null. */
    public static synchronized File fileOf(FileDescriptor descriptor) {
        return OPENED.get(descriptor);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // "Movies/Inkmark" is the folder Inkmark in the shared Movies folder.
        String[] relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).split("/", 2);
        File dir = Environment.getExternalStoragePublicDirectory(relativePath[0]);
        if (relativePath.length > 1) {
            dir = new File(dir, relativePath[1]);
        }
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if ("video/mp4".equals(values.getAsString(MediaStore.MediaColumns.MIME_TYPE))) {
            name += ".mp4";
        }
        long id = entries.size() + 1;
        entries.put(id, new File(dir, name));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = entries.get(ContentUris.parseId(uri));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        file.getParentFile().mkdirs();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        synchronized (MediaStoreStandIn.class) {
            OPENED.put(descriptor.getFileDescriptor(), file);
        }
        return descriptor;
    }

    /**
     * Returns a count but changes nothing, whereas the media store applies the values, such as
     * IS_PENDING.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return entries.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Removes nothing, unlike the media store, which deletes the entry and its file.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
