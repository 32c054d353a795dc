package com.fenrelio.sdk.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Feeds the motion sensors chosen in the guide options to the positioning engine while
 * positioning runs: accelerations, the compass heading and the gyro heading (from the rotation
 * vectors with and without the magnetometer).
 */
final class BeaconRegistry implements SensorEventListener {

    boolean accelerometer = true;
    boolean compass = false;
    boolean gyroscope = false;

    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    void register(Context context) {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (accelerometer) {
            listen(sensorManager, Sensor.TYPE_ACCELEROMETER);
        }
        if (compass) {
            listen(sensorManager, Sensor.TYPE_ROTATION_VECTOR);
        }
        if (gyroscope) {
            listen(sensorManager, Sensor.TYPE_GAME_ROTATION_VECTOR);
        }
    }

    void unregister(Context context) {
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    private void listen(SensorManager sensorManager, int type) {
        final Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final GuideService guide = LocationHub.getGuide();
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                guide.onAccelerometer(event.values.clone());
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                guide.onCompassHeading(toHeading(event.values));
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                guide.addGyroHeading(toHeading(event.values));
                break;
        }
    }

    /**
     * Azimuth of a rotation vector in whole degrees, 0..359.
     */
    private int toHeading(float[] rotationVector) {
        RotationMatrixUtil.rotationMatrixFromQuaternion(rotation, rotationVector);
        SensorManager.getOrientation(rotation, orientation);
        return ((int) Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
