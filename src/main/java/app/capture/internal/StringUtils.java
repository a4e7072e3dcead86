/*
 * True for null, empty or whitespace-only strings, judged after trim.
 */
package app.capture.internal;

public class StringUtils {

    public static boolean isNullOrBlank(String str) {
        return (str == null || str.trim().isEmpty());
    }
}
