/*
 * Handles the reply to the diagnostics upload and then creates the issue. On success it refreshes
 * device info and fills the shared IssueModelHolder singleton with the issue text and the three
 * stored attachment ids. It then sends the issue with createIssue, and IssueCreateCallback takes
 * the reply. Failures go to the error handler.
 */
package app.capture.upload;

import ai.alredor.capture.sdk.model.IssueModelHolder;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IssueSubmitCallback implements Callback<ResponseBody> {
    public final IssueUploader manager;

    public IssueSubmitCallback(IssueUploader manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            manager.deviceInfoCollector.collectDeviceInfo();

            IssueModelHolder.getInstance().project = "READ";
            IssueModelHolder.getInstance().summary = manager.content.getSummaryText();
            IssueModelHolder.getInstance().description = manager.content.getDescriptionText();
            IssueModelHolder.getInstance().logs = new ArrayList<>();
            // Ids go in slot-request order: content, log, diagnostics. Each key was committed by
            // an earlier callback only after its reply held a non-null id, so reaching this point
            // means all three hold this run's values.
            ArrayList<String> newAttachment = new ArrayList<>();
            newAttachment.add(manager.prefs.prefs.getString("attachmentId", ""));
            newAttachment.add(manager.prefs.prefs.getString("logAttachmentId", ""));
            newAttachment.add(manager.prefs.prefs.getString("diagnosticAttachmentId", ""));
            IssueModelHolder.getInstance().newAttachments = newAttachment;

            manager.apiService.createIssue(manager.prefs.getWidgetId(), IssueModelHolder.getInstance())
                    .enqueue(new IssueCreateCallback(manager));
        } else {
            manager.handleError(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        manager.handleError(t.getMessage());
    }
}
