/*
 * Handles the reply to the upload-slot request for the issue's main content file. If the request
 * succeeds and the reply holds a file name, upload URL and attachment id, each is committed to
 * preferences and log collection starts. Any other reply, or a transport failure, goes to the
 * uploader's error handler.
 */
package app.capture.upload;

import ai.alredor.capture.sdk.model.Auth;

import androidx.annotation.NonNull;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AttachmentInfoCallback implements Callback<Auth> {
    public final IssueUploader manager;

    public AttachmentInfoCallback(IssueUploader manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(@NonNull Call<Auth> call, @NonNull Response<Auth> response) {
        if (response.isSuccessful() && Objects.requireNonNull(response.body()).fileName != null
                && response.body().uploadURL != null && response.body().attachmentId != null) {
            manager.prefs.editor.putString("filename", response.body().fileName);
            manager.prefs.editor.commit();
            // RetrofitFactory.createForUploadUrl later takes the host for every upload client from
            // this uploadURL, and attachmentId becomes the issue's first attachment id.
            manager.prefs.editor.putString("uploadURL", response.body().uploadURL);
            manager.prefs.editor.commit();
            manager.prefs.editor.putString("attachmentId", response.body().attachmentId);
            manager.prefs.editor.commit();

            manager.collectLogs();
        } else {
            manager.handleError(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<Auth> call, @NonNull Throwable t) {
        manager.handleError(t.getMessage());
    }
}
