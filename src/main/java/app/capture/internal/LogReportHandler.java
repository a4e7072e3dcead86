package app.capture.internal;

import ai.alredor.capture.sdk.model.Auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.capture.upload.IssueUploader;

import retrofit2.Response;

/*
 * This class clears the stored crash once the log report upload succeeds.
 */
public class LogReportHandler implements IssueUploader.UploadListener {
    /**
     * Preferences are read and written under the "alredorSDK" file, the same one SdkPreferences
     * uses.
     */
    public final Application application;

    public LogReportHandler(Application application) {
        this.application = application;
    }

    @Override
    public void onSuccess(Response<Auth> response) {
        // The stored crash is removed only after a successful response, so a failed upload keeps
        // it for another attempt.
        SharedPreferences.Editor prefEditor = application.getSharedPreferences("alredorSDK", Context.MODE_PRIVATE).edit();
        prefEditor.remove("crashException");
        // commit writes synchronously on the calling thread.
        prefEditor.commit();
    }

    @Override
    public void onError(String message) {
        Log.e("LogReportHandler", "Network request failed");
    }
}
