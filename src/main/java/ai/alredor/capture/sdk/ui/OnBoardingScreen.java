/*
 * Shows a full-window onboarding layout with a fade transition, then closes itself after five
 * seconds. onCreate applies the transition and window flags, sets the layout, and calls
 * scheduleFinish. scheduleFinish posts a delayed task on the main looper that hides the container
 * and finishes the activity.
 */
package ai.alredor.capture.sdk.ui;

import ai.alredor.capture.sdk.R;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;

import app.databinding.ThankYouBinding;

/**
 * Shows the onboarding screen for a few seconds, then closes it
 */
public class OnBoardingScreen extends Activity {

    public ThankYouBinding binding;
    public static int displayCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_on_bording_screen);

        scheduleFinish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void scheduleFinish() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The task runs on the main thread after 5000 ms, so it can update the binding's views
        // directly.
        handler.postDelayed(() -> {
            binding.thankYouContainer.setVisibility(View.GONE);
            finish();
        }, 5000);

    }
}
