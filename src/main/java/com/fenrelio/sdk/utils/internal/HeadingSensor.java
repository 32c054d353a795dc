package com.fenrelio.sdk.utils.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the device heading (azimuth from north, 0..360 degrees) from the rotation vector sensor
 * while started. Without the sensor nothing is reported.
 */
public final class HeadingSensor implements SensorEventListener {

    public interface HeadingListener {
        void onHeadingChanged(double azimuth);
    }

    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private HeadingListener listener;

    public HeadingSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void setListener(HeadingListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        if (listener != null) {
            listener.onHeadingChanged((Math.toDegrees(orientation[0]) + 360.0) % 360.0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
