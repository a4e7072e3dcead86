package recording;

import android.content.Context;
import android.content.res.Configuration;
import android.media.CamcorderProfile;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Picks a recording size that keeps the display's aspect ratio but does not exceed the best
 * available camcorder profile.
 */
public class VideoSizeCalculator {
    public Context context;

    /**
     * context must be set before calling; it is dereferenced without a null check.
     */
    public final VideoSize computeVideoSize() {
        int videoWidth;
        int videoHeight;
        int videoFrameRate;
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final WindowManager wm =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;
        int displayDensity = displayMetrics.densityDpi;
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // define max with/height
        CamcorderProfile camcorderProfile;

        // CamcorderProfile.get throws on devices without the requested quality, so each failure
        // falls back to the next lower one.
        try {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } catch (RuntimeException e) {
            try {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } catch (RuntimeException ex) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        }

        // the profile can give those values directly
        // but we need them in correct orientation
        videoWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : -1;
        videoHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : -1;
        videoFrameRate = camcorderProfile != null ? camcorderProfile.videoFrameRate : 30;

        // display size scaled to 100 percent, i.e. full screen
        int scaleFactor = 100;
        // With scaleFactor 100 these are identity; integer math truncates for other factors.
        displayWidth = displayWidth * scaleFactor / 100;
        displayHeight = displayHeight * scaleFactor / 100;

        // if width/heigth of profile is -1, we couldn't load profile, so we pass real display metrics

        if (videoWidth == -1 && videoHeight == -1) {

            return new VideoSize(displayWidth, displayHeight, videoFrameRate, displayDensity);
        }

        // if with and height of profile is not -1, we can calculate correct scaling

        int profileWidth = (landscape) ? videoWidth : videoHeight;
        int profileHeight = landscape ? videoHeight : videoWidth;

        if (profileWidth >= displayWidth && profileHeight >= displayHeight) {
            // the profile is at least as large as the display,
            // so the display size is used as is

            return new VideoSize(displayWidth, displayHeight, videoFrameRate, displayDensity);
        } else {
            // fit the display's aspect ratio into the profile size

            if (displayWidth * profileHeight <= profileWidth * displayHeight) {
                // The display is at most as wide in ratio as the profile, so the height stays.
                profileWidth = displayWidth * profileHeight / displayHeight;
            } else {
                // Example landscape 2400x1080 display, 1280x720 profile: height becomes
                // 1080*1280/2400 = 576, so both sides stay within the profile.
                profileHeight = displayHeight * profileWidth / displayWidth;
            }

            return new VideoSize(profileWidth, profileHeight, videoFrameRate, displayDensity);
        }
    }

    public static final class VideoSize {
        public final int width, height;

        /**
         * frameRate and densityDpi are accepted but not stored.
         */
        public VideoSize(int width, int height, int frameRate, int densityDpi) {
            this.width = width;
            this.height = height;
        }
    }
}
