/*
 * Sits between the log and diagnostics slot requests in the upload chain. A complete reply has its
 * slot committed under log-prefixed keys. The callback then gathers app and device facts into a
 * Diagnostics object, writes it as JSON to a new file and records that path on the uploader. It
 * then requests a slot for that file, with DiagnosticsCallback as the handler. An incomplete or
 * failed reply, a transport failure or a failed write goes to the error handler and stops the
 * chain.
 */
package app.capture.upload;

import ai.alredor.capture.sdk.model.Auth;
import ai.alredor.capture.sdk.model.Diagnostics;

import android.app.Application;
import android.os.Build;

import androidx.annotation.NonNull;

import app.core.ApplicationHolder;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import recording.RecordingFileManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/***
 * Stores the upload slot granted for the log file, then writes the diagnostics
 * file and requests an upload slot for it
 */
public class LogsCallback implements Callback<Auth> {
    public final IssueUploader manager;

    public LogsCallback(IssueUploader manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(@NonNull Call<Auth> call, @NonNull Response<Auth> response) {
        if (response.isSuccessful() && Objects.requireNonNull(response.body()).fileName != null
                && response.body().uploadURL != null && response.body().attachmentId != null) {
            // logUploadURL is read later by LogFileUploadCallback, and logAttachmentId becomes the
            // issue's second attachment id.
            manager.prefs.editor.putString("logFilename", response.body().fileName);
            manager.prefs.editor.commit();
            manager.prefs.editor.putString("logUploadURL", response.body().uploadURL);
            manager.prefs.editor.commit();
            manager.prefs.editor.putString("logAttachmentId", response.body().attachmentId);
            manager.prefs.editor.commit();

            Diagnostics diagnostics = new Diagnostics();
            Application application = ApplicationHolder.instance.application;
            diagnostics.setAppName(application.getApplicationContext().getApplicationInfo()
                    .loadLabel(application.getPackageManager()).toString());
            diagnostics.setUserAgent(System.getProperty("http.agent"));
            diagnostics.setBrowser("NA");
            diagnostics.setOs("Android");
            diagnostics.setOsVersion(String.valueOf(Build.VERSION.RELEASE));
            // The pattern gives abbreviated weekday and month names, a two-digit day, a four-digit
            // year, 24-hour time and the zone name, formatted in the device's default locale and
            // time zone.
            diagnostics.setDateTime(new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.getDefault())
                    .format(new Date()));
            int widthPixels = application.getResources().getDisplayMetrics().widthPixels;
            int heightPixels = application.getResources().getDisplayMetrics().heightPixels;
            diagnostics.setScreenWidth(widthPixels);
            diagnostics.setScreenHeight(heightPixels);
            // The cast truncates the density, so a density of 2.75 is sent as 2 and one of 1.5 as
            // 1.
            diagnostics.setPixelRatio(
                    (int) ApplicationHolder.instance.application.getResources().getDisplayMetrics().density);
            // This is the content's attachment file id, which submitIssue stored as category.
            diagnostics.setCategory(manager.category);
            String json = new Gson().toJson(diagnostics);

            String rootPath = RecordingFileManager.createStorageDirectory(
                    manager.application.getApplicationContext(), "/IssueKit/json/");
            // The file goes into the same /IssueKit/json/ directory as the log file, named from
            // buildFileName("diagnostic") plus .json.
            String fileName = rootPath + File.separator + RecordingFileManager
                    .buildFileName("diagnostic") + ".json";
            File file = new File(fileName);
            // A failed write is reported and ends the chain, so no slot is asked for a missing or
            // partial file; the writer is closed either way.
            try (FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
                 BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                bufferedWriter.write(json);
            } catch (IOException e) {
                e.printStackTrace();
                manager.handleError(e.getMessage());
                return;
            }

            // DiagnosticFileUploadCallback later checks for and uploads the file at this path.
            manager.diagnosticsFilePath = fileName;
            File diagnosticsFile = new File(manager.diagnosticsFilePath);
            manager.apiService.requestUpload(manager.prefs.getWidgetId(), diagnosticsFile.getName())
                    .enqueue(new DiagnosticsCallback(manager));
        } else {
            manager.handleError(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<Auth> call, @NonNull Throwable t) {
        manager.handleError(t.getMessage());
    }
}
