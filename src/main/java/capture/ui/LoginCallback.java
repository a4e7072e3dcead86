/*
 * Handles the outcome of an issue upload for the capture form. On success it tears down the form
 * and opens the onboarding screen; on error it shows the message. Both paths restore the submit
 * button and clear the controller's uploading flag.
 */
package capture.ui;

import ai.alredor.capture.sdk.model.Auth;
import ai.alredor.capture.sdk.ui.IssueActivity;
import ai.alredor.capture.sdk.ui.OnBoardingScreen;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import app.core.ApplicationHolder;
import app.capture.upload.IssueUploader;

import retrofit2.Response;

public class LoginCallback implements IssueUploader.UploadListener {

    public final CaptureController controller;
    public final IssueActivity activity;

    public LoginCallback(CaptureController controller, IssueActivity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Response<Auth> response) {
        controller.formView.resetButton();
        controller.formView.binding.previewLayout.setVisibility(View.GONE);
        activity.finish();
        Application application = ApplicationHolder.instance.application;
        Intent intent = new Intent(application, OnBoardingScreen.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
        // The controller's preferences must be set before this callback runs.
        controller.preferences.clearFilePath(null);
        controller.uploading = false;
    }

    @Override
    public void onError(String errorMessage) {
        controller.formView.binding.errorText.setText(errorMessage);
        controller.formView.binding.errorView.setVisibility(View.VISIBLE);
        controller.formView.resetButton();
        controller.uploading = false;
    }
}
