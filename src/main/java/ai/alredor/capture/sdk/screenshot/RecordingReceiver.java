/*
 * Relays screen-recording state through an app-local broadcast. sendRecordingBroadcast packs the
 * video path, running flag and attachment id into an "ACTION_RECEIVER" intent. onReceive unpacks
 * the same three extras and hands them to the RecordingListener in parentUI. Both sides use the
 * keys "shotVideo", "shotRunning" and "attachmentId", so renaming a key on one side breaks
 * delivery.
 */
package ai.alredor.capture.sdk.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.ApplicationHolder;

/**
 * Singleton for operations related to Screen Recording
 */
public class RecordingReceiver extends BroadcastReceiver {

    public static RecordingReceiver instance;
    public RecordingListener parentUI;

    /** Returns the shared instance, creating it on first use */
    public static RecordingReceiver getInstance() {
        if (instance == null)
            instance = new RecordingReceiver();
        return instance;
    }

    public interface RecordingListener {
        void onRecordingResult(String shotVideo, boolean shotRunning, String attachmentId);
    }

    /**
     * This method has sendBroadcast Intent
     *
     * @param shotRunning Boolean Type
     * @param shotVideo   String Type
     * @param attachmentId String Type
     */
    public void sendRecordingBroadcast(String shotVideo, boolean shotRunning, String attachmentId) {
        Context application = ApplicationHolder.instance.application;
        Intent intent = new Intent();
        intent.setAction("ACTION_RECEIVER");
        // Setting the package limits delivery to receivers inside this application that are
        // registered for the action.
        intent.setPackage(application.getPackageName());
        intent.putExtra("shotVideo", shotVideo);
        intent.putExtra("shotRunning", shotRunning);
        intent.putExtra("attachmentId", attachmentId);
        application.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String shotVideo = intent.getStringExtra("shotVideo");
        final String attachmentId = intent.getStringExtra("attachmentId");
        // A missing running flag reads as false.
        final boolean shotRunning = intent.getBooleanExtra("shotRunning", false);

        try {
            // Without a listener the broadcast is ignored. Exceptions thrown by the listener are
            // printed, not rethrown.
            if(this.parentUI!=null) {
                this.parentUI.onRecordingResult(shotVideo,shotRunning,attachmentId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
