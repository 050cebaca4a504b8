/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees and delivers it
 * to registered listeners, at most once per delay window. startUpdating registers one sensor
 * listener for both sensors. Each event recomputes the heading, stores the newest value and
 * schedules a single delayed delivery on a Handler, so a burst of events collapses into one
 * callback carrying the latest heading. stopUpdating and dispose unregister the sensors but keep
 * the listeners.
 */
package de.velviren.adfckarten;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class HeadingUpdates {

    static public class HeadingInfo {
        public double heading;
    }

    public interface HeadingUpdateListener {
        void headingUpdate(HeadingInfo headingInfo);
    }

    private final SensorManager sensorManager;
    private final SensorEventListener eventListener;
    private float[] mGData = new float[3];
    private float[] mMData = new float[3];
    private float[] mR = new float[16];
    private float[] mI = new float[16];
    private float[] mOrientation = new float[3];
    private final WindowManager windowManager;
    private final List<HeadingUpdateListener> listeners = new ArrayList<>();
    private final int delayMS;
    private final Handler handler;
    private Runnable fireRunnable;
    private HeadingInfo headingInfo;

    public HeadingUpdates(final Context context, final WindowManager windowManager, final int delayMS) {
        this.windowManager = windowManager;
        this.delayMS = delayMS;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.eventListener = new SensorEventListenerImpl();
        // new Handler() binds to the constructing thread's Looper, so construction must happen on
        // a Looper thread, and fire later runs on that thread.
        this.handler = new Handler();
    }

    public void startUpdating() {
        Sensor sensor1 = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor sensor2 = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(eventListener, sensor1, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(eventListener, sensor2, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopUpdating() {
        sensorManager.unregisterListener(eventListener);
    }

    public void dispose() {
        sensorManager.unregisterListener(eventListener);
    }

    public void addListener(HeadingUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(HeadingUpdateListener listener) {
        listeners.remove(listener);
    }

    private class SensorEventListenerImpl implements SensorEventListener {

        final float rad2deg = 180.0f / (float) Math.PI;
        private float[] mGravity=null;
        private float[] mGeomagnetic=null;
        private float[] R = new float[9];
        private float[] I = new float[9];
        private float[] orientation = new float[3];

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                mGravity = sensorEvent.values;
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                mGeomagnetic = sensorEvent.values;
            // A rotation matrix needs both readings, so events are dropped until each sensor has
            // reported at least once.
            if (mGravity == null || mGeomagnetic == null)
                return;
            // getRotationMatrix returns false when it cannot produce a matrix; that event is
            // skipped and the last delivered heading stands.
            if (!SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic))
                return;
            SensorManager.getOrientation(R, orientation);

            float azimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
            // Azimuth comes in radians from -π to π, so heading starts between -180 and 180
            // degrees.
            double heading = azimuth * rad2deg;

            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            // Display rotation is 0 to 3 quarter turns, adding 90 degrees each; azimuth -30° with
            // rotation 1 gives 60.
            heading += rotation*90;
            // These loops wrap the value into 0..360 inclusive, e.g. -30 with rotation 0 becomes
            // 330.
            while (heading > 360)
                heading -= 360.0;
            while (heading < 0)
                heading += 360.0;

            // A fresh object per event means a delivered HeadingInfo is never changed afterwards.
            HeadingInfo headingInfo = new HeadingInfo();
            headingInfo.heading = heading;
            HeadingUpdates.this.headingInfo = headingInfo;
            HeadingUpdates.this.scheduleFire();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }

    /**
     * A non-null fireRunnable means a delivery is already pending, and fire reads headingInfo when
     * it runs; with delayMS 200 and events at 0, 50 and 120 ms, listeners get one call at about
     * 200 ms with the 120 ms heading.
     */
    private void scheduleFire() {
        if (fireRunnable != null)
            return;
        fireRunnable = new Runnable() {
            @Override
            public void run() {
                HeadingUpdates.this.fire();
            }
        };
        handler.postDelayed(fireRunnable, delayMS);
    }

    private void fire() {
        // Clearing this first lets the next sensor event schedule a new delivery; listeners must
        // not add or remove listeners inside headingUpdate while the list is iterated.
        fireRunnable = null;
        for (HeadingUpdateListener listener : listeners)
            listener.headingUpdate(headingInfo);
    }
}
