package app.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Sensor listener that reports a shake after three large accelerometer jumps, each within 200 ms
 * of the previous one, all inside 600 ms.
 */
public class ShakeDetector implements SensorEventListener {

    public ShakeListener listener;

    /*
     * The following method requires at least 3 shakes in 600 milliseconds to
     * decide it is a real shake.
     */
    public long firstShakeTime = 0;
    public long lastShakeTime;
    public int shakeCount = 0;
    public float lastX = 0, lastY = 0, lastZ = 0;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing to do here
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // collecting accelerometers data.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Compares the sum of the axes with the sum stored at the last counted shake, e.g. 25 - 3
        // = 22 > 20 counts as a jump. After reset() the reference sum is 0, so a device at rest
        // near 9.8 does not pass on its own.
        if (Math.abs((x + y + z) - lastX - lastY - lastZ) > 20) { // 20 is the limit to determine a successful motion
            long currentTime = System.currentTimeMillis();
            // The first jump starts the window, and the 200 ms check below always counts it.
            if (firstShakeTime == 0) {
                firstShakeTime = currentTime;
                lastShakeTime = currentTime;
            }
            // for detecting two shake within 200 milliseconds
            if (currentTime - lastShakeTime < 200) {
                lastShakeTime = currentTime;
                shakeCount++;
                lastX = x;
                lastY = y;
                lastZ = z;
                // checking for shake, shake count and time difference to be matched.
                if (shakeCount >= 3 && currentTime - firstShakeTime < 600) {
                    // listener must be set before the sensor is registered, or this throws a
                    // NullPointerException.
                    listener.onShake();
                    reset();
                }
            } else {
                // A jump 200 ms or more after the previous one discards the whole sequence,
                // including this jump.
                reset();

            }
        }
    }

    public final void reset() {
        firstShakeTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    public interface ShakeListener {
        void onShake();
    }

}
