/*
 * Shows the panel that lets the user take a screenshot or record the screen, and lists the last
 * saved recording if there is one. start() opens the panel once, guarded by static flags. onCreate
 * restores the saved file path and builds the RecordControls UI. Both buttons lead to the
 * screen-capture consent dialog (request 100). For a screenshot, the result starts
 * ScreenshotService directly. For a recording, the result is posted on EventBus to
 * onScreenRecordStart, which starts the capture services. On API 23 and later, recording also
 * needs the draw-over-apps permission (request 200). presenter.type picks the branch taken in
 * onActivityResult and onDestroy.
 */
package ai.alredor.capture.sdk.ui;

import ai.alredor.capture.sdk.R;
import ai.alredor.capture.sdk.screenshot.ImageReceiver;
import ai.alredor.capture.sdk.screenshot.RecordingIdentifierService;
import ai.alredor.capture.sdk.screenshot.RecordingReceiver;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;
import ai.alredor.capture.sdk.screenshot.ScreenshotService;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;

import app.core.ApplicationHolder;
import app.databinding.RecordListBinding;
import app.capture.internal.AlredorUtils;
import app.capture.internal.SdkPreferences;
import app.capture.state.ActivityResult;
import capture.ui.RecordControls;
import capture.ui.AlredorWidgetContract;
import capture.ui.ScreenshotController;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Alredor Widget Screen
 */
public class AlredorWidgetScreen extends Activity implements AlredorWidgetContract {

    /** Presenter */
    public ScreenshotController presenter;
    /**
     * Assigned only in start(). onActivityResult and onScreenRecordStart read it, so they rely on
     * start() having run first.
     */
    public static Application application;
    /**
     * Set just before the overlay settings screen opens, so onResume retries the recording request
     * once when the user returns.
     */
    public boolean awaitingOverlayPermission = false;

    /** Emulation of singleton */
    public static boolean launched = false;

    public RecordControls widgetUi;

    public static void start() {
        // Refuses to open while this panel, the issue form or a running capture service is already
        // active. launched stays true until onDestroy clears it.
        if(launched) return;
        if(IssueActivity.launched) return;
        if(ScreenCaptureService.isRunning) return;
        application = ApplicationHolder.instance.application;

        Intent intent = new Intent(application, AlredorWidgetScreen.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
        launched = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecordListBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_alredor_widget_screen);
        // FLAG_LAYOUT_NO_LIMITS lets the window's layout extend beyond the screen edges.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // start the presenter
        presenter = new ScreenshotController(this);
        presenter.preferences = new SdkPreferences(presenter.context.getApplicationContext());
        // Pick up the last saved recording, if any
        if (!TextUtils.isEmpty(presenter.preferences.prefs.getString("filePath", ""))) {
            presenter.attachmentPath = presenter.preferences.prefs.getString("filePath", "");
        }
        // lastIndexOf("/") + 1 gives the file name: "/data/x/clip.mp4" becomes "clip.mp4". A path
        // with no slash gives -1 + 1 = 0, so the whole string is kept.
        String attachmentPath = presenter.attachmentPath;
        presenter.fileName = attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1);
        File file = new File(presenter.attachmentPath);
        // File.lastModified returns 0 when the file does not exist, so the date then shows the
        // epoch.
        presenter.lastModified = new Date(file.lastModified());

        //For List Screen
        widgetUi = new RecordControls(binding, presenter);
        // With a saved path, the panel shows the file name, the date and a full-screen video
        // thumbnail, and binds the row's listeners. Otherwise only the option card is shown.
        if (!TextUtils.isEmpty(presenter.attachmentPath)) {
            widgetUi.binding.fileNameText.setText(String.valueOf(widgetUi.controller.fileName));
            widgetUi.binding.dateText.setText(String.valueOf(widgetUi.controller.lastModified));
            widgetUi.binding.thumbnailImage.setImageBitmap(ThumbnailUtils.createVideoThumbnail(widgetUi.controller.attachmentPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND));
            widgetUi.bindListeners();
            widgetUi.binding.containerLayout.setVisibility(View.VISIBLE);
            widgetUi.binding.lastRecordingLayout.setVisibility(View.VISIBLE);
        } else {
            widgetUi.binding.containerLayout.setVisibility(View.VISIBLE);
            widgetUi.binding.optionCard.setVisibility(View.VISIBLE);
        }

        // Start awaiting user events
        binding.onCaptureLayout.setOnClickListener(this::onCapture);
        binding.onRecordLayout.setOnClickListener(this::onRecord);

        // Registering lets onScreenRecordStart receive the ActivityResult posted from
        // onActivityResult. onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // After stopping the screenshot service, the type decides the cleanup. A recording sends
        // the capture stop intent; a screenshot unregisters the shared ImageReceiver from the
        // application context. Each step runs only when that shared receiver's
        // isOrderedBroadcast() returns true.
        presenter.stopScreenshotService();
        if (presenter.type != null) {
            if (presenter.type.equals("record_issue")) {
                if (RecordingReceiver.getInstance().isOrderedBroadcast())
                    startService(ScreenCaptureService.createStopIntent());
            } else if (presenter.type.equals("capture_issue")) {
                if (ImageReceiver.getInstance().isOrderedBroadcast()) {
                    ApplicationHolder.instance.application.unregisterReceiver(ImageReceiver.getInstance());
                }
            }
        }
        // Clearing the flag lets start() open the panel again.
        launched = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 is the consent dialog launched by requestScreenCapture. presenter.type was
        // set by the same click that opened the dialog, before this result arrives.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // A screenshot starts ScreenshotService here with the consent code and data. A
                // recording is handed over through EventBus instead.
                if (presenter.type.equals("capture_issue")) {
                    Intent intent = new Intent(application, ScreenshotService.class);
                    intent.putExtra("ACTION", "START");
                    intent.putExtra("RESULT_CODE", resultCode);
                    intent.putExtra("DATA", data);
                    startService(intent);
                } else if (presenter.type.equals("record_issue"))
                    EventBus.getDefault().post(new ActivityResult(resultCode, data));
            } else {
                // Permission not granted: tell the user and close
                AlredorUtils.showToast(getString(R.string.capturePermission));
                finish();
            }
        } else if (requestCode == 200) {
            // Request 200 returns from the overlay settings. The permission is checked directly
            // rather than through resultCode. On refusal the panel closes; on grant, onResume
            // continues the recording because awaitingOverlayPermission was set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                // Permission not granted: tell the user and close
                AlredorUtils.showToast(getString(R.string.drawoverapppermission));
                finish();
            }
        }
    }

    /**
     * POSTING runs this on the thread that posted the event, which is the onActivityResult call.
     * It starts ScreenCaptureService with the consent data, and RecordingIdentifierService
     * alongside it.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onScreenRecordStart(ActivityResult activityResult) {
        int resultCode = activityResult.resultCode;
        Intent data = activityResult.data;
        application.startService(new Intent(ApplicationHolder.instance.application, ScreenCaptureService.class)
                .putExtra("ACTION", "START")
                .putExtra("RESULT_CODE", resultCode)
                .putExtra("DATA", data));

        application.startService(new Intent(ApplicationHolder.instance.application, RecordingIdentifierService.class));
    }

    public void onCapture(View v) {
        // The consent dialog opens asynchronously, so setting type after this call still happens
        // before onActivityResult reads it.
        requestScreenCapture();
        presenter.type = "capture_issue";
        presenter.registerCaptureReceiver();
    }

    public void onRecord(View v) {
        requestOverlayOrRecord();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared on every resume, so the retry happens at most once per trip to
        // settings.
        if (awaitingOverlayPermission) {
            requestOverlayOrRecord();
        }
        awaitingOverlayPermission = false;
    }

    public final void requestOverlayOrRecord() {
        // Below API 23 there is no runtime overlay grant, so recording goes straight to consent
        // and starts the capture service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestScreenCapture();
            presenter.type = "record_issue";
            presenter.startCaptureService();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Once the permission is held, the flow is the same as on older versions. This check
            // uses the application context.
            if (Settings.canDrawOverlays(application)) {
                requestScreenCapture();
                presenter.type = "record_issue";
                presenter.startCaptureService();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        // On devices from one manufacturer, matched by lowercased
                        // Build.MANUFACTURER, the vendor's permission editor opens instead. This
                        // path does not set awaitingOverlayPermission, so onResume does not retry
                        // and the user must press record again.
                        if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                            try {
                                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                                intent.putExtra("extra_pkgname", getPackageName());
                                startActivity(intent);
                            } catch (Exception e) {
                                AlredorUtils.showToast("MI device permission error");
                            }
                        } else {
                            // On other devices, the system overlay settings page for this package
                            // opens with request 200. The flag makes onResume retry when the user
                            // returns.
                            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            awaitingOverlayPermission = true;
                            startActivityForResult(myIntent, 200);
                        }
                    }
                }
            }
        }
    }

    public final void requestScreenCapture() {
        // Hide paraphernalia and the panel
        widgetUi.binding.containerLayout.setVisibility(View.GONE);
        widgetUi.binding.optionCard.setVisibility(View.GONE);

        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 100 sends the consent outcome to the first branch of onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
    }
}
