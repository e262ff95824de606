/*
 * Moves a panel light, normalized to 0..1 on each axis, from either device tilt or touch.
 * setEnabled registers a gravity sensor, or an accelerometer when there is none. handleTouch takes
 * over while a finger is down. onSensorChanged rotates readings into display axes, maps them
 * linearly and drops tiny changes. setLightPosition forwards only changed positions to
 * HybridActivity.
 */
package pw.gleb.hybrid;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

/** Tilt-reactive settings light. Any touch overrides the tilt target; ending the touch returns control to
 * the sensor. */
public final class TiltLightController implements SensorEventListener {
    public final View view;
    public final ActivityHolder host;
    public final SensorManager sensorManager;
    public final Sensor sensor;
    public boolean enabled, registered, touching, hasSample;
    public float smoothedX, smoothedY, lastX, lastY;

    public TiltLightController(View view, ActivityHolder host) {
        this.view = view;
        this.host = host;
        sensorManager = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // Falls back to the accelerometer only when a sensor manager exists but has no gravity
        // sensor; otherwise sensor may be null.
        sensor = gravity != null || sensorManager == null ? gravity
                : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public final void setEnabled(boolean value) {
        if (enabled == value)
            return;
        enabled = value;
        hasSample = false;
        touching = false;
        if (value) {
            // NaN never equals anything, so the next setLightPosition call, the centre here, is
            // always forwarded.
            lastX = Float.NaN;
            lastY = Float.NaN;
            setLightPosition(0.5f, 0.5f);
            if (sensor != null) {
                try {
                    // 50000 µs is about 20 readings a second; registered records success, so
                    // disabling unregisters only when registration happened.
                    registered = sensorManager.registerListener(this, sensor, 50000);
                } catch (SecurityException e) {
                    Log.w("AriadnaAtlas", "Tilt unavailable; settings light follows touch", e);
                }
            }
        } else if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    public final void handleTouch(MotionEvent event) {
        // The zero-size guard keeps the normalizing divisions below finite.
        if (!enabled || view.getWidth() == 0 || view.getHeight() == 0)
            return;
        // Press starts direct aiming; motion updates it until the finger lifts.
        float nx, ny;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Falls through, so the press point is applied immediately as well as marking the
            // touch.
            touching = true;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_HOVER_MOVE:
            nx = Math.max(0f, Math.min(1f, event.getX() / view.getWidth()));
            ny = Math.max(0f, Math.min(1f, event.getY() / view.getHeight()));
            setLightPosition(nx, ny);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Lifting does not reposition the light; it stays put until a sensor sample passes the
            // change threshold.
            touching = false;
        }
    }

    public final void setLightPosition(float nx, float ny) {
        if (nx == lastX && ny == lastY)
            return;
        lastX = nx;
        lastY = ny;
        HybridActivity.forwardPanelLight(host.activity, nx, ny);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (!enabled)
            return;
        // Dividing by standard gravity gives roughly −1..1 per axis when the device is held still.
        float x = event.values[0] / 9.80665f;
        float y = event.values[1] / 9.80665f;
        Display display = view.getDisplay();
        // Rotation swaps and negates axes so x and y follow the displayed screen; at ROTATION_90
        // the screen x becomes the negated device y.
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        if (rotation == Surface.ROTATION_90) {
            float t = x;
            x = -y;
            y = t;
        } else if (rotation == Surface.ROTATION_180) {
            x = -x;
            y = -y;
        } else if (rotation == Surface.ROTATION_270) {
            float t = x;
            x = y;
            y = -t;
        }
        // Tilt maps linearly onto the normalized light position; changes below the threshold are ignored.
        float nx = Math.max(0f, Math.min(1f, x * 0.45f + 0.5f));
        float ny = Math.max(0f, Math.min(1f, 0.5f - y * 0.45f));
        // Changes summing below 0.012 across both axes are ignored; the first sample is always
        // accepted.
        if (hasSample && Math.abs(nx - smoothedX) + Math.abs(ny - smoothedY) < 0.012f)
            return;
        smoothedX = nx;
        smoothedY = ny;
        hasSample = true;
        // Smoothed values keep updating during a touch, so after release the threshold compares
        // against the latest tilt.
        if (!touching)
            setLightPosition(nx, ny);
    }
}
