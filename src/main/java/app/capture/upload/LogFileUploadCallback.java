/*
 * Handles the reply to the content-file upload and sends the log file next. On success it builds
 * an upload client and sends the file at logFilePath to the stored logUploadURL as text/plain,
 * with DiagnosticFileUploadCallback taking the reply. An error status, a missing log file or a
 * transport failure goes to the error handler.
 */
package app.capture.upload;

import androidx.annotation.NonNull;

import java.io.File;

import api.ApiService;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogFileUploadCallback implements Callback<ResponseBody> {
    public final IssueUploader manager;

    public LogFileUploadCallback(IssueUploader manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            // The client's host comes from the main content's uploadURL, while this request is
            // given logUploadURL.
            ApiService apiService = RetrofitFactory.createForUploadUrl(manager.application).create(ApiService.class);

            File file = new File(manager.logFilePath);

            if (file.exists()) {
                RequestBody body = manager.createPart("log_file", file);

                apiService.upload(manager.prefs.prefs.getString("logUploadURL", ""), body)
                        .enqueue(new DiagnosticFileUploadCallback(manager));
            } else {
                manager.handleError("Something went wrong");
            }
        } else {
            manager.handleError(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        manager.handleError(t.getMessage());
    }
}
