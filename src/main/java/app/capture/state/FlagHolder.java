/*
 * Mutable holder for one boolean flag, which starts as false.
 */
package app.capture.state;

public class FlagHolder {
    public boolean enabled;
}
