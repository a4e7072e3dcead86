/*
 * Shows a floating overlay with select and cancel cards and an elapsed-time counter while a screen
 * recording runs. onStartCommand builds the overlay once, adds it to the window manager at the
 * bottom-end corner, wires both cards and starts a one-second timer on the main-thread handler. A
 * tap posts a FlagHolder on the EventBus, and this same service receives it in onScreenRecordEnd
 * on a background thread to open the issue screen or the widget screen. onCreate registers with
 * the bus before any start command arrives, and onDestroy stops the timer, unregisters and removes
 * the overlay view.
 */
package ai.alredor.capture.sdk.screenshot;

import ai.alredor.capture.sdk.R;
import ai.alredor.capture.sdk.ui.IssueActivity;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;

import app.core.ApplicationHolder;
import app.databinding.RecordDialogBinding;
import app.capture.internal.AlredorUtils;
import app.capture.internal.StringUtils;
import app.capture.state.FlagHolder;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.Nullable;

public class RecordingIdentifierService extends Service {

    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /**
     * Bound to the main looper, so the timer task and the text updates it makes run on the UI
     * thread that owns the overlay views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Removes itself on the first layout pass and does nothing else.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };
    public LinearLayout rootLayout;
    public RecordDialogBinding binding;
    /**
     * Holds the holder from the latest tap; each tap replaces it with a new instance.
     */
    public FlagHolder state;
    public static int activeCount = 0;
    /**
     * Kept in a field so updateTimer can reschedule the same task and onDestroy can remove it.
     */
    public Runnable timerRunnable;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the overlay built here instead of adding another view to the
        // window manager.
        if (binding == null) {
            binding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.floating_layout, null, false);
            state = new FlagHolder();
            int layoutType;
            // From Android O, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY;
            // older versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutType = WindowManager.LayoutParams.TYPE_PHONE;
            }
            // WRAP_CONTENT sizes the window to the cards, FLAG_NOT_FOCUSABLE leaves key input with
            // the window beneath, and TRANSLUCENT allows transparent pixels.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With BOTTOM | END gravity, offsets of 0 put the overlay flush against the bottom and
            // end edges.
            layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            layoutParams.x = 0;
            layoutParams.y = 0;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(binding.getRoot(), layoutParams);
            rootLayout = binding.containerLayout;
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            bindListeners();
            // Runs only when the overlay is first built, so the counter measures time from the
            // first start command.
            startTimer();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * ASYNC delivers on a background thread, so the screen starts below do not run on the posting
     * UI thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onScreenRecordEnd(FlagHolder flagState) {
        // The same event type is posted by both buttons: enabled true comes from select, false from
        // cancel.
        if (flagState.enabled) IssueActivity.start(null, "record_issue", null);
        else AlredorWidgetScreen.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before onStartCommand builds the cards, so no tap is posted before this
        // subscriber is listening.
        EventBus.getDefault().register(this);
        setTheme(R.style.Theme_Transparent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending tick ends the self-rescheduling loop before the overlay view goes
        // away.
        handler.removeCallbacks(timerRunnable);
        EventBus.getDefault().unregister(this);
        // windowManager and binding are set only in onStartCommand, so that method must have run
        // before the service is destroyed.
        windowManager.removeView(binding.getRoot());
    }

    private void onCancelClicked(View view) {
        // Stop recording
        getApplicationContext().stopService(ScreenCaptureService.createStopIntent());
        // The recording is over once asked to stop; the service's onDestroy runs later, after the
        // widget below checks it.
        ScreenCaptureService.isRunning = false;
        // Stopping this service leads to onDestroy, which removes the overlay.
        getApplicationContext().stopService(new Intent(ApplicationHolder.instance.application, RecordingIdentifierService.class));
        // The state is posted after the stop requests, so subscribers see enabled false once both
        // services have been asked to stop. Each post gets its own holder, so a pending event is
        // not changed under its subscriber.
        state = new FlagHolder();
        state.enabled = false;
        EventBus.getDefault().post(state);
    }

    private void onSelectClicked(View view) {
        // Select only posts the event; the capture service keeps running.
        state = new FlagHolder();
        state.enabled = true;
        EventBus.getDefault().post(state);
    }

    public final void bindListeners() {
        binding.selectCard.setOnClickListener(this::onSelectClicked);
        binding.cancelCard.setOnClickListener(this::onCancelClicked);
    }

    public final void startTimer() {
        // The start time is captured once and handed to every tick, so elapsed time comes from the
        // clock rather than from counting ticks.
        final Date startDate = new Date();
        timerRunnable = () -> updateTimer(startDate);
        handler.postDelayed(timerRunnable, 1000);
    }

    private void updateTimer(Date startDate) {
        try {
            // The next tick is queued first, so it is still scheduled if the display update below
            // throws.
            handler.postDelayed(timerRunnable, 1000);
            Date nowDate = new Date();
            if (nowDate.after(startDate)) {
                // Example: started at 0 ms and now 125000 ms gives -125000; its absolute value
                // yields 2 minutes and 5 seconds.
                long time = startDate.getTime() - nowDate.getTime();
                long min = (Math.abs(time) / 60000) % 60;
                long sec = (Math.abs(time) / 1000) % 60;
                updateDisplay(min, sec);
            } else {
                // A clock that reads no later than the start removes the queued tick, so the
                // counter stops.
                handler.removeCallbacks(timerRunnable);
            }
        } catch (Exception e) {
            AlredorUtils.showToast("Something went wrong");
            Log.e("RecordingIdentifier", StringUtils.isNullOrBlank(e.getMessage()) ? "Exception message is empty" : e.getMessage(), e);
        }
    }

    // TODO: Time logic might fail if Recording exceeds 60+ Minutes duration
    public final void updateDisplay(long minutes, long seconds) {
        // Pads each field to two digits: 2 and 5 become "02:05", while 12 and 40 become "12:40".
        StringBuilder res = new StringBuilder();
        if (minutes <= 9) res.append("0");
        res.append(minutes).append(":");
        if (seconds <= 9) res.append("0");
        res.append(seconds);
        binding.textRecordingCount.setText(res);
    }
}
