package app.capture.internal;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * This class manages shared preferences for SDK
 */
public class SdkPreferences {

    public final SharedPreferences prefs;
    /**
     * One editor is shared for every write made through this instance.
     */
    public final SharedPreferences.Editor prefsEditor;

    public SdkPreferences(Context context) {
        prefs = context.getSharedPreferences("alredorSDK", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }


    public String getWidgetId() {
        // Returns an empty string when no widget id is stored.
        return prefs.getString("widgetId", "");
    }

    /**
     * The keyName argument is ignored; the value under "filePath" is always set to null.
     */
    public void clearFilePath(String keyName) {
        prefsEditor.putString("filePath", null);
        prefsEditor.commit();
    }
}
