/*
 * Gathers diagnostic text: collectLogcat dumps the device log on one background thread and hands
 * the text to a callback, and stackTraceToString flattens a throwable, its suppressed throwables
 * and its cause chain into one string. The single-thread executor runs requests in order, so two
 * collections never overlap, but each run replaces the static logBuilder.
 */
package app.capture.internal;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * This class collects Logs from the application
 */
public class LogCollector {

    /**
     * Holds the text of the latest or current logcat run; a new builder is made per run and filled
     * from the reader thread.
     */
    public static StringBuilder logBuilder;

    /** Runs the collections one after another, away from the UI thread. */
    private static final ExecutorService reader = Executors.newSingleThreadExecutor();

    public static void collectLogcat(final LogCallback callback) {
        try {
            // The blocking logcat read runs on the reader thread, so the UI thread is not held; the
            // callback is also invoked there.
            reader.execute(() -> {
                try {
                    logBuilder = new StringBuilder();
                    // The -d option makes logcat dump its buffered log and exit, so the read loop
                    // below ends when the output closes.
                    Process process = Runtime.getRuntime().exec("logcat -d all");
                    InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line is preceded by a separator, so the result starts with one and
                        // has none at the end.
                        logBuilder.append(System.lineSeparator());
                        logBuilder.append(line);
                    }

                    callback.onLogCollected(logBuilder.toString());
                    inputStreamReader.close();
                } catch (IOException ex) {
                    // The message follows whatever this run read before the failure.
                    logBuilder.append(StringUtils.isNullOrBlank(ex.getMessage())?"Exception message is empty":ex.getMessage());
                    callback.onLogCollected(logBuilder.toString());
                }
            });
        } catch (Exception e) {
            // execute can throw RejectedExecutionException, which is only logged here, and the
            // callback is then never called.
            Log.e("LogReportHandler", StringUtils.isNullOrBlank(e.getMessage())?"Exception message is empty":e.getMessage(), e);
        }
    }

    /**
     * For an IOException "x" with a cause, the text reads "\nStack Trace |java.io.IOException: x",
     * one line per frame, then "\nCaused By:" followed by the cause's text in the same format,
     * recursively. Suppressed throwables are listed only from API 22, without their causes.
     */
    public static String stackTraceToString(Throwable exception) {
        StringBuilder builder = new StringBuilder();
        builder.append("\nStack Trace |");
        builder.append(exception.toString());

        try {
            for(StackTraceElement stackTraceElement : exception.getStackTrace()) {
                builder.append("\n").append(stackTraceElement.toString());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Throwable[] throwables = exception.getSuppressed();
                if (throwables.length > 0) {
                    builder.append("\nSuppressed |");

                    for(Throwable throwable : throwables) {
                        builder.append("\n").append(throwable.toString());

                        for(StackTraceElement stackTraceElement : throwable.getStackTrace()) {
                            builder.append("\n").append(stackTraceElement.toString());
                        }
                    }
                }
            }

            Throwable cause = exception.getCause();
            if (cause != null) {
                builder.append("\nCaused By:");
                builder.append(stackTraceToString(cause));
            }

            return builder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return builder.toString();
        }
    }

    public interface LogCallback {
        void onLogCollected(String log);
    }
}
