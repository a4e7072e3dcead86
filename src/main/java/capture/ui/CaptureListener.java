package capture.ui;

/**
 * The issue screen as its CaptureController sees it.
 */
public interface CaptureListener {
}
