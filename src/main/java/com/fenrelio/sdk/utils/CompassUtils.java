/*
 * Reports compass availability to a caller-supplied listener based on the magnetic field sensor.
 * The constructor looks up the default magnetometer. start registers this object for that sensor's
 * updates, or reports unavailability at once when the device has none, and stop unregisters it.
 * Only accuracy callbacks reach the listener, each translated into a boolean, while the readings
 * themselves are ignored. hasCompass is a separate static check of the declared system feature.
 */
package com.fenrelio.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class CompassUtils implements SensorEventListener {

    public interface CompassStateListener {
        void onAvailabilityChanged(boolean availability);
    }

    private final SensorManager           sensorManager;
    private final Sensor                  sensorMagneticField;
    private final CompassStateListener    listener;

    public CompassUtils(Context context, CompassStateListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a magnetometer; start and stop test for
        // that null instead of failing.
        sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Every accuracy callback notifies the listener, so it may hear the same value several
        // times in a row.
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                listener.onAvailabilityChanged(false);
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                listener.onAvailabilityChanged(true);
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                listener.onAvailabilityChanged(true);
                break;
            default:
                listener.onAvailabilityChanged(true);
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {}

    public void start() {
        if (sensorMagneticField != null) {
            sensorManager.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_UI);
        }
        else {
            listener.onAvailabilityChanged(false);
        }
    }

    public void stop() {
        if (sensorMagneticField != null) {
            sensorManager.unregisterListener(this, sensorMagneticField);
        }
    }

    public static boolean hasCompass(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }


}
