package ai.alredor.capture.sdk.utils;

/**
 * The ways a host app lets its users open the widget; captureNow() works without any.
 */
public enum AlredorInvocationEvent {
    /**
     * DEVICE_SHAKE is the only value, so any listed event is a shake.
     */
    DEVICE_SHAKE
}
