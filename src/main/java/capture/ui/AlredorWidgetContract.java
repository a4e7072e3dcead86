package capture.ui;

/**
 * The widget screen as its ScreenshotController sees it.
 */
public interface AlredorWidgetContract {
}
