/*
 * Binds the issue form's views. It styles the text input and submit button as valid or in error
 * while the user types, shows error messages, restores the submit button after a submission, and
 * renders a scaled preview of a captured screenshot or video. The constructor loads both border
 * drawables once and registers the text watcher, so the styling applies from the first edit.
 */
package capture.ui;

import ai.alredor.capture.sdk.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.core.ApplicationHolder;
import app.databinding.IssueActivityBinding;
import app.capture.internal.AlredorUtils;

public class IssueFormBinder {
    public final Context context;
    public final Drawable normalDrawable;
    public final Drawable errorDrawable;
    public final IssueActivityBinding binding;

    /**
     * Field initialisers run before the constructor body, so this watcher already exists when the
     * constructor registers it on inputField.
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() >= 0) {
                binding.inputLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
                binding.inputField.setBackground(normalDrawable);
                binding.submitButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_background_button));
            }
            if (s.length() == 0) {
                binding.inputLabel.setTextColor(ContextCompat.getColor(context, R.color.redpenred));
                binding.inputField.setBackground(errorDrawable);
                binding.submitButton.setBackground(ContextCompat.getDrawable(context, R.drawable.border_button_field_grey));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // ignore
        }
    };

    public IssueFormBinder(IssueActivityBinding binding) {
        context = ApplicationHolder.getInstance().getApplication().getApplicationContext();
        this.binding = binding;
        normalDrawable = ContextCompat.getDrawable(context, R.drawable.border_edit_field);
        errorDrawable = ContextCompat.getDrawable(context, R.drawable.border_edit_field_red);
        binding.inputField.addTextChangedListener(this.textWatcher);
    }

    /**
     * text is a string resource id. bottomDrawable styles inputField and inputDrawable styles
     * secondaryInput, so the caller can mark either field as normal or in error.
     */
    public void showMessage(int text, int visibility, Drawable bottomDrawable,
                            Drawable inputDrawable) {
        binding.errorText.setText(text);
        binding.errorView.setVisibility(visibility);
        binding.inputField.setBackground(bottomDrawable);
        binding.secondaryInput.setBackground(inputDrawable);
    }

    /**
     * Undoes the submit button's loading state: active background, spinner hidden, label shown
     * again.
     */
    public void resetButton() {
        binding.submitButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_background_button));
        binding.progress.setVisibility(View.GONE);
        binding.submitLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Only type "capture_issue" loads the file as an image. Every other type, including the empty
     * string, treats filePath as a video and uses its full-screen thumbnail.
     */
    public void showPreview(String filePath, int visibility, int textVisibility, String type) {
        Bitmap previewBitmap;
        if (type.equals("capture_issue")) {
            previewBitmap = AlredorUtils.loadBitmapFromFile(filePath);
        } else {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            double resultWidth;
            double resultHeight;
            // The longer side is fitted to the screen. For a 720x1280 portrait thumbnail on a
            // display 2400 pixels high, height becomes 2400 and width 2400/1280*720 = 1350. A
            // square thumbnail takes the landscape branch and is fitted to the display width.
            if (bitmapHeight > bitmapWidth) {
                resultHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                resultWidth = (resultHeight / bitmapHeight) * bitmapWidth;
            } else {
                resultWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                resultHeight = (resultWidth / bitmapWidth) * bitmapHeight;
            }

            Matrix matrix = new Matrix();
            // Both factors come out equal (1.875 in that example), so the aspect ratio is kept;
            // the double arithmetic avoids integer truncation before the cast.
            matrix.postScale((float) resultWidth / bitmapWidth, (float) resultHeight / bitmapHeight);
            previewBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
            // With an identity matrix createBitmap can return the thumbnail itself, which must then
            // stay alive for the preview.
            if (previewBitmap != bitmap) {
                bitmap.recycle();
            }
        }

        binding.attachmentImage.setImageBitmap(previewBitmap);
        binding.previewLayout.setVisibility(visibility);
        binding.attachmentLabel.setVisibility(textVisibility);
    }
}
