/*
 * Shows the issue form for a screenshot or recording and submits it. start() passes the attachment
 * path, id and issue type as extras, and the static launched flag blocks a relaunch until
 * onDestroy. onCreate builds an IssueFormBinder over the layout and a CaptureController from the
 * intent. With no attachment it starts a capture; otherwise it shows a preview. onClick checks the
 * network and the summary, then sends an IssueContent with device info through IssueUploader. The
 * response is handled by AuthCallback.
 */
package ai.alredor.capture.sdk.ui;

import ai.alredor.capture.sdk.R;
import ai.alredor.capture.sdk.model.IssueContent;
import ai.alredor.capture.sdk.screenshot.RecordingReceiver;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import app.core.ApplicationHolder;
import app.databinding.IssueActivityBinding;
import app.capture.internal.DeviceInfoCollector;
import app.capture.internal.AlredorUtils;
import app.capture.internal.SdkPreferences;
import capture.ui.CaptureController;
import capture.ui.CaptureListener;
import capture.ui.IssueFormBinder;
import capture.ui.LoginCallback;
import app.capture.upload.IssueUploader;
import app.capture.upload.AuthCallback;

public class IssueActivity extends Activity implements CaptureListener, View.OnClickListener {

    // view
    public IssueActivityBinding binding;
    public IssueFormBinder uiController;

    //Presenter
    public CaptureController presenter;

    /**
     * Finishing runs onDestroy, which sends the stop intent to the capture service when a capture
     * type is set.
     */
    public View.OnClickListener closeListener = v -> finish();

    /** Static flag to protect from repeated creation */
    public static boolean launched = false;
    /**
     * Launch this activity
     * @param issueType Type of the issue, for example capture_issue or record_issue
     */
    public static void start(String attachmentFile, String issueType, String attachmentId) {
        // A call while the form is open is ignored. launched is set right after startActivity, not
        // when the activity is created.
        if(launched) return;

        Application application = ApplicationHolder.instance.application;
        Intent intent = new Intent(application, IssueActivity.class);
        intent.putExtra("attachmentFile", attachmentFile);
        intent.putExtra("attachmentId", attachmentId);
        intent.putExtra("issueType", issueType);
        // Required because the activity is started from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
        launched = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_issue);
        binding.closeButton.setOnClickListener(closeListener);
        uiController = new IssueFormBinder(binding);

        // start the presenter
        String issueType = getIntent().getStringExtra("issueType");
        // The controller's preferences, attachment id and attachment path are filled in directly
        // right after construction, before any of them is used below.
        presenter = new CaptureController(getIntent(),issueType, uiController,this);
        presenter.preferences = new SdkPreferences(presenter.context.getApplicationContext());
        presenter.attachmentId = presenter.intent.getStringExtra("attachmentId");
        presenter.attachmentFile = presenter.intent.getStringExtra("attachmentFile");
        // A null attachment means nothing has been captured yet, so capture starts here. Otherwise
        // showPreview gets GONE as its third argument for "capture_issue" and VISIBLE for any
        // other type.
        if (presenter.attachmentFile == null) {
            presenter.startCapture();
        } else if (presenter.intent.getStringExtra("issueType").equals("capture_issue")) {
            presenter.formView.showPreview(presenter.attachmentFile, View.VISIBLE, View.GONE, presenter.captureType);
        } else {
            presenter.formView.showPreview(presenter.attachmentFile, View.VISIBLE, View.VISIBLE, presenter.captureType);
        }

        binding.submitButton.setOnClickListener(this);
        binding.playButton.setOnClickListener(this);
        binding.linkText.setOnClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On ACTION_DOWN outside the focused text field, focus is cleared and the keyboard is
        // hidden. The event always reaches super, so the tap still goes to its target.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onDestroy() {
        // Cleanup from background recording when user closes form
        if (presenter.captureType != null) {
            // A set capture type sends a stop intent to ScreenCaptureService. For "record_issue"
            // one more stop intent is sent when the shared RecordingReceiver's
            // isOrderedBroadcast() is true.
            if (presenter.captureType.equals("record_issue") && RecordingReceiver.getInstance().isOrderedBroadcast())
                presenter.context.startService(ScreenCaptureService.createStopIntent());

            Intent intent = ScreenCaptureService.createStopIntent();
            presenter.context.startService(intent);
        }

        // Unset the lock
        launched = false;

        super.onDestroy();
        // Tell the GC to take charge
        Runtime.getRuntime().gc();
    }

    @Override
    public void onClick(View v) {
        //submit
        if (v == binding.submitButton) {

            // Validate connection and summary before uploading
            boolean isValid;
            // The checks run in order. No network shows the error view. An empty trimmed summary
            // turns the label red and shows the empty-summary message; for example, "   " trims to
            // "" and fails.
            if (!AlredorUtils.isNetworkAvailable(uiController.context)) {
                uiController.binding.errorText.setText("Internet not available");
                uiController.binding.errorView.setVisibility(View.VISIBLE);
                isValid = false;
            } else if (TextUtils.isEmpty(uiController.binding.inputField.getText().toString().trim())) {
                if (TextUtils.isEmpty(uiController.binding.inputField.getText().toString().trim())) {
                    uiController.binding.inputLabel.setTextColor(ContextCompat.getColor(uiController.context, R.color.redpenred));
                    uiController.showMessage(R.string.empty_summary, View.VISIBLE, uiController.errorDrawable, uiController.normalDrawable);
                }
                isValid = false;
            } else {
                isValid = true;
            }

            // On success, error states are cleared and the submit button swaps its label for a
            // progress indicator.
            if (isValid) {
                uiController.binding.errorView.setVisibility(View.GONE);
                uiController.showMessage(R.string.empty, View.GONE, uiController.normalDrawable, uiController.normalDrawable);
                uiController.binding.submitButton.setBackground(ContextCompat.getDrawable(uiController.context, R.drawable.border_button_field_grey));
                uiController.binding.submitLabel.setVisibility(View.GONE);
                uiController.binding.progress.setVisibility(View.VISIBLE);

                // Upload only once
                if (!presenter.uploading) {
                    presenter.uploading = true;
                    DeviceInfoCollector deviceInfo = new DeviceInfoCollector();
                    IssueUploader uploader = new IssueUploader();
                    // The summary and secondary text are trimmed and sent with the attachment id,
                    // path and capture type.
                    uploader.submitIssue(new IssueContent(presenter.attachmentId, presenter.attachmentFile,
                            presenter.formView.binding.inputField.getText().toString().trim(),
                            presenter.formView.binding.secondaryInput.getText().toString().trim(),
                            presenter.captureType), deviceInfo);
                    // The listener is set before the metadata request is enqueued, so it is in
                    // place before any response to that request can arrive.
                    uploader.listener = new LoginCallback(presenter, this);
                    // The request is queued asynchronously and its result goes to AuthCallback.
                    uploader.apiService.sendMetadata(uploader.metadata).enqueue(new AuthCallback(uploader));
                }
            }
        }
        else if (v == binding.linkText) {
            AlredorUtils.openBrowser(this);
        }
        //play the attached video
        else if (v == binding.playButton) {
            // Plays the attachment from its stored path, using the application context.
            AlredorUtils.playVideo(presenter.context.getApplicationContext(), presenter.attachmentFile);
        }
    }

}
