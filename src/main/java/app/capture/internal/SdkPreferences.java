/*
 * Wraps the private "alredorSDK" preferences file, with one editor reused for every write.
 */
package app.capture.internal;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * This class manages shared preferences for SDK
 */
public class SdkPreferences {

    public final SharedPreferences prefs;
    public final SharedPreferences.Editor editor;

    public SdkPreferences(Context context) {
        prefs = context.getSharedPreferences("alredorSDK", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }


    public String getWidgetId() {
        // Returns an empty string when no widget id has been stored.
        return prefs.getString("widgetId", "");
    }

    public void clearFilePath(String keyName) {
        editor.putString("filePath", null);
        // commit blocks until the write finishes.
        editor.commit();
    }
}
