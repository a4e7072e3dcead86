/*
 * Ends the upload chain. A successful issue-creation reply is passed whole to the listener's
 * onSuccess, while an error status or transport failure goes to the error handler, which calls the
 * listener's onError.
 */
package app.capture.upload;

import ai.alredor.capture.sdk.model.Auth;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IssueCreateCallback implements Callback<Auth> {
    public final IssueUploader manager;

    public IssueCreateCallback(IssueUploader manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(@NonNull Call<Auth> call, @NonNull Response<Auth> response) {
        if (response.isSuccessful()) {
            manager.listener.onSuccess(response);
        } else {
            manager.handleError(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<Auth> call, @NonNull Throwable t) {
        manager.handleError(t.getMessage());
    }
}
