/*
 * Handles the authentication reply that opens the upload chain. A successful reply with a JWT has
 * it stored as the shared authorization token, then an upload slot is requested for the content
 * file, with AttachmentInfoCallback taking that reply. Anything else reaches the error handler.
 */
package app.capture.upload;

import ai.alredor.capture.sdk.model.Auth;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthCallback implements Callback<Auth> {
    public final IssueUploader manager;

    public AuthCallback(IssueUploader manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(@NonNull Call<Auth> call, @NonNull Response<Auth> response) {
        if (response.isSuccessful() && Objects.requireNonNull(response.body()).jwt != null) {
            // The client's interceptor reads this static field on each request, so the
            // requestUpload below already carries it even though manager.apiService was built
            // before the token existed.
            RetrofitFactory.authToken = "JWT " + response.body().jwt;
            Log.d("RESPONSE : ", response.body().toString());
            manager.apiService.requestUpload(manager.prefs.getWidgetId(),
                            manager.contentFile.getName())
                    .enqueue(new AttachmentInfoCallback(manager));
        } else {
            manager.handleError(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<Auth> call, @NonNull Throwable t) {
        manager.handleError(t.getMessage());
    }
}
