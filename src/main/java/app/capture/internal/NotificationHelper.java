/*
 * Creates a low-importance notification channel and builds the ongoing "Recording..." notification
 * on it, for API 26 and later. The channel has to be registered before the builder refers to its
 * id.
 */
package app.capture.internal;

import ai.alredor.capture.sdk.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/*
 * This class builds the ongoing notification shown while recording.
 */
public class NotificationHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Notification createRecordingNotification(@NonNull Context context) {
        // Stays null when the notification service is unavailable, so callers must handle a null
        // result.
        Notification notification = null;
        // IMPORTANCE_LOW shows the notification but keeps the channel silent, with no sound or
        // heads-up display.
        NotificationChannel channel = new NotificationChannel(
                "ai.alredor.capture.sdk",
                "ai.alredor.capture.sdk",
                NotificationManager.IMPORTANCE_LOW);

        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            // Creating a channel again with an existing id leaves the user's importance setting
            // unchanged and does not add a duplicate.
            service.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(context,
                    "ai.alredor.capture.sdk");
            // setOngoing keeps the user from swiping the notification away while recording
            // continues.
            notification = builder.setOngoing(true)
                    .setSmallIcon(R.drawable.redpenlogo)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText("Recording...")
                    .build();
        }
        return notification;
    }
}
