/*
 * Groups static Android helpers: a connectivity check that picks its API by platform level, bitmap
 * decoding from a file path, and two launchers that open a video or a fixed web page in another
 * app. When no app can handle a launcher's intent, the launcher shows a toast instead. showToast
 * reaches the application context through ApplicationHolder, so none of these helpers need an
 * Activity.
 */
package app.capture.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.core.ApplicationHolder;

import java.io.FileInputStream;
import java.io.IOException;

/*
 * This class defines various utility like network check methods.
 */
public class AlredorUtils {

    /**
     * Returns false when the connectivity service is missing, when no capabilities or active
     * network info come back, or when the older path throws. On Q and later only cellular, Wi-Fi
     * or Ethernet transports count, so a network with only some other transport reports false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.i("TAGD ", "29>");
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    isConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            } else {
                Log.i("TAGD ", "<29");
                try {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        isConnected = activeNetwork.isConnected();
                    }
                } catch (Exception e) {
                    Log.e("AlredorUtils", StringUtils.isNullOrBlank(e.getMessage())?"Exception message is empty":e.getMessage(), e);
                }
            }
        }

        Log.i("TAGD", "Network is available :" + isConnected);
        return isConnected;
    }

    /**
     * Returns null when the file cannot be opened or read, because those IOExceptions are printed
     * and swallowed, and also when BitmapFactory cannot decode the data. Any other throwable from
     * decoding first closes the stream, attaches any close failure as suppressed, and then
     * propagates.
     */
    public static Bitmap loadBitmapFromFile(String filePath) {
        Bitmap bitmap = null;

        try {
            FileInputStream inputStream = new FileInputStream(filePath);

            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Throwable throwable) {
                try {
                    inputStream.close();
                } catch (Throwable exception) {
                    throwable.addSuppressed(exception);
                }

                throw throwable;
            }

            inputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    public static void playVideo(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/mp4");

        try {
            // The new-task flag lets startActivity run from a non-Activity context such as the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("Not able to find media player.");
        }
    }

    public static void openBrowser(Context context) {
        String uriUrl = "https://www.bugreporter.example/";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriUrl));

        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("Not able to find browser.");
        }
    }

    /**
     * Toast.makeText needs a thread with a Looper, so this is meant to be called from the main
     * thread.
     */
    public static void showToast(String message) {
        Context applicationContext = ApplicationHolder.instance.application.getApplicationContext();
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
    }
}
