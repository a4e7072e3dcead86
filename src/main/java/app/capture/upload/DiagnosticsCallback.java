/*
 * Handles the reply to the upload-slot request for the diagnostics file, then starts the actual
 * file uploads. A complete reply has its file name, URL and attachment id committed under
 * diagnostic-prefixed keys. The content file is then uploaded to the uploadURL saved by
 * AttachmentInfoCallback, with LogFileUploadCallback taking the reply. Uploads thus run in the
 * order content, log, diagnostics, each started only by the previous one's success.
 */
package app.capture.upload;

import ai.alredor.capture.sdk.model.Auth;

import androidx.annotation.NonNull;

import java.util.Objects;

import api.ApiService;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiagnosticsCallback implements Callback<Auth> {
    public final IssueUploader manager;

    public DiagnosticsCallback(IssueUploader manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(@NonNull Call<Auth> call, @NonNull Response<Auth> response) {
        if (response.isSuccessful() && Objects.requireNonNull(response.body()).fileName != null
                && response.body().uploadURL != null && response.body().attachmentId != null) {
            manager.prefs.editor.putString("diagnosticFilename", response.body().fileName);
            manager.prefs.editor.commit();
            // diagnosticUploadURL is read only later, by DiagnosticFileUploadCallback, once the
            // content and log uploads have succeeded.
            manager.prefs.editor.putString("diagnosticUploadURL", response.body().uploadURL);
            manager.prefs.editor.commit();
            manager.prefs.editor.putString("diagnosticAttachmentId", response.body().attachmentId);
            manager.prefs.editor.commit();

            // A content file that no longer exists ends the chain with a generic error before any
            // upload starts.
            if (manager.contentFile.exists()) {
                ApiService apiService = RetrofitFactory.createForUploadUrl(manager.application).create(ApiService.class);

                RequestBody body = manager.createPart(manager.content.getIssueType(), manager.contentFile);

                apiService.upload(manager.prefs.prefs.getString("uploadURL", ""), body)
                        .enqueue(new LogFileUploadCallback(manager));
            } else {
                manager.handleError("Something went wrong");
            }
        } else {
            manager.handleError(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<Auth> call, @NonNull Throwable t) {
        manager.handleError(t.getMessage());
    }
}
