/*
 * Sensor listener that reports proximity changes and detects shakes. Proximity events call onNear
 * or onFar only when the near/far state changes. An accelerometer event counts as a shake when its
 * change exceeds threshold and it comes within 200 ms of the previous counted shake. Three shakes
 * within 400 ms of the first call onShake and reset tracking. listener must be set before events
 * arrive.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public final class ShakeDetector implements SensorEventListener {
    private float lastX = 0.0f;
    private float lastY = 0.0f;
    private float lastZ = 0.0f;
    private int shakeCount = 0;
    private long lastShakeTime;
    private long firstShakeTime = 0;
    private static final int SHAKE_COUNT_TRIGGER = 3;

    private static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 200;// ms
    private static final int WHOLE_SHAKE_TIME = 400;// ms
    public int threshold;

    boolean enabled = false;
    public ShakeListener listener;

    /**
     * 0 before any reading, 1 after far, 2 after near, so the first proximity reading always
     * triggers a callback.
     */
    public int proximityState;
    /**
     * Clearing firstShakeTime lets the next over-threshold event start a new sequence.
     */
    private void resetState() {
        firstShakeTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;
        lastX = 0.0f;
        lastY = 0.0f;
        lastZ = 0.0f;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A distance of 0 means something is close to the sensor.
            if (event.values[0] == 0) {
                if (proximityState != 2) {
                    listener.onNear();
                    proximityState = 2;
                }
            } else {
                if (proximityState != 1) {
                    listener.onFar();
                    proximityState = 1;
                }
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The span compares axis sums, not each axis. For example, x, y, z = 3, 4, 12 against
            // stored 1, 1, 9 gives |19 - 11| = 8.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // calculate accelaration
            float span = Math.abs(x + y + z - lastX - lastY - lastZ);

            // detect span threshold
            if (span > threshold) {
                // record the time
                long now = System.currentTimeMillis();
                // On the first event both times equal now, so the gap check below sees 0 and
                // counts this event as shake one.
                if (firstShakeTime == 0) {
                    firstShakeTime = now;
                    lastShakeTime = now;
                }
                // (shake happened shortly after the last one)
                if (now - lastShakeTime < MIN_TIME_BETWEEN_SHAKES_MILLISECS) {
                    // Stored axes change only on counted shakes, so span is measured against the
                    // last counted shake, not the previous event.
                    lastShakeTime = now;
                    ++shakeCount;
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                    // did number of shakes reached the limit under 400 ms?
                    if (shakeCount >= SHAKE_COUNT_TRIGGER && now - firstShakeTime < WHOLE_SHAKE_TIME) {
                        Log.i("POMERAJ", "POMERAJ " + span);
                        listener.onShake();
                        resetState();
                    } else {
                        return;
                    }
                }
                // time passed → reset tracking
                else {
                    // A gap of 200 ms or more drops all progress without counting this event, and
                    // the zeroed axes make the next span relative to 0.
                    resetState();
                }
            }
        }
    }


    /**
     * Receives shake events and proximity near/far transitions from onSensorChanged.
     */
    public interface ShakeListener {
        void onShake();

        void onFar();

        void onNear();
    }
}
