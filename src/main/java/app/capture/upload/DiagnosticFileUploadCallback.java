/*
 * Handles the reply to the log-file upload and sends the diagnostics JSON file next. On success it
 * builds an upload client and sends the file at diagnosticsFilePath to the stored
 * diagnosticUploadURL, with IssueSubmitCallback taking the reply. An error status, a missing file
 * or a transport failure goes to the error handler.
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

public class DiagnosticFileUploadCallback implements Callback<ResponseBody> {
    public final IssueUploader manager;

    public DiagnosticFileUploadCallback(IssueUploader manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            ApiService apiService = RetrofitFactory.createForUploadUrl(manager.application).create(ApiService.class);

            File file = new File(manager.diagnosticsFilePath);

            if (file.exists()) {
                // The literal "issueType" matches no case in createPart, so this part is sent as
                // text/json.
                RequestBody body = manager.createPart("issueType", file);

                apiService.upload(manager.prefs.prefs.getString("diagnosticUploadURL", ""), body)
                        .enqueue(new IssueSubmitCallback(manager));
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
