/*
 * Holds the state of one issue submission, which a chain of Retrofit callbacks reads and extends.
 * submitIssue only stores the content, builds the API client and preferences, and derives the
 * content file and category; it sends no request. The callbacks request upload slots for the
 * content, log and diagnostics files, upload the three files and create the issue, with
 * collectLogs and uploadLogs supplying the log file midway. createPart picks each upload's media
 * type, and handleError routes every failure to the listener.
 */
package app.capture.upload;

import ai.alredor.capture.sdk.model.Auth;
import ai.alredor.capture.sdk.model.IssueContent;

import android.app.Application;
import android.util.Log;

import app.capture.internal.DeviceInfoCollector;
import app.capture.internal.LogCollector;
import app.capture.internal.SdkPreferences;
import app.core.ApplicationHolder;

import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import api.ApiService;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import recording.RecordingFileManager;

import retrofit2.Response;

public class IssueUploader {
    public Application application;
    public ApiService apiService;
    public JsonObject metadata;
    public SdkPreferences prefs;
    /**
     * submitIssue does not set this, so it must be assigned before the first reply arrives; every
     * error path and the final success call it.
     */
    public UploadListener listener;
    /**
     * Set by uploadLogs and read by LogFileUploadCallback; diagnosticsFilePath is set the same way
     * by LogsCallback and read by DiagnosticFileUploadCallback.
     */
    public String logFilePath;
    public String diagnosticsFilePath;
    public File contentFile;
    public DeviceInfoCollector deviceInfoCollector;
    public IssueContent content;
    public String category;

    public interface UploadListener {
        void onSuccess(Response<Auth> response);
        void onError(String error);
    }

    public void submitIssue(IssueContent content, DeviceInfoCollector deviceInfoCollector) {
        this.content = content;

        application = ApplicationHolder.instance.application;
        apiService = RetrofitFactory.createWithSiteOrigin(application.getPackageName()).create(ApiService.class);
        prefs = new SdkPreferences(application);

        metadata = new JsonObject();
        metadata.addProperty("widgetId", prefs.getWidgetId());

        contentFile = new File(content.getFileName());
        // The attachment file id is kept as category and later written into the diagnostics JSON
        // by LogsCallback.
        category = content.getAttachmentFileId();

        this.deviceInfoCollector = deviceInfoCollector;
    }

    public final void collectLogs() {
        // uploadLogs receives whatever log text LogCollector passes to this lambda.
        LogCollector.collectLogcat(
                log -> {
                    uploadLogs(log);
                }
        );
    }

    // Writes the collected logs to a file and requests an upload slot for it
    private void uploadLogs(String log) {
        String rootPath = RecordingFileManager.createStorageDirectory(application.getApplicationContext(),
                "/IssueKit/json/");
        String fileName = rootPath + File.separator + RecordingFileManager
                .buildFileName("log") + ".log";
        File file = new File(fileName);
        // A failed write is only printed and the upload request still goes out; the writer is
        // closed either way.
        try (FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(log);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is recorded even when the write failed; LogFileUploadCallback later checks that
        // the file exists and reports an error if it does not.
        logFilePath = fileName;

        Log.d("TAGD", "preparingSystemLogs: " + logFilePath);
        File logFile = new File(logFilePath);
        // Only the bare file name is sent with the slot request, and LogsCallback takes the reply.
        apiService.requestUpload(prefs.getWidgetId(), logFile.getName())
                .enqueue(new LogsCallback(this));


    }


    /**
     * The type picks the content type: an issue type its media, "log_file" text, and any other
     * value text/json.
     */
    public final RequestBody createPart(String type, File file) {
        String contentType;

        // The log upload passes "log_file", and the diagnostics upload passes the literal
        // "issueType", which falls to the default.
        switch (type) {
            case "record_issue":
                contentType = "video/mp4";
                break;
            case "capture_issue":
                contentType = "image/jpeg";
                break;
            case "log_file":
                contentType = "text/plain";
                break;
            default:
                contentType = "text/json";
        }

        return RequestBody.create(file, MediaType.parse(contentType));
    }

    public final void handleError(String message) {
        // If the first onError call throws, a second call is made with a fixed message; a throw
        // from that second call propagates to the caller.
        try {
            Log.e("TAGD", "onFailureCall: " + message);
            this.listener.onError(message);
        } catch (Exception e) {
            this.listener.onError("Something went wrong");
        }
    }

}
