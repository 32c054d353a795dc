/*
 * Shows a calibration layout chosen by the caller as a centered, cancelable dialog and reports the
 * magnetic field sensor's accuracy in it. It has to be created with newInstance, because
 * onCreateView inflates the layout id read from the arguments. While the dialog is shown, it locks
 * the activity orientation and listens to the sensor. onDismiss undoes both and then calls the
 * listener given to setOnDismissListener.
 */
package com.fenrelio.sdk.maps.defaults;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenrelio.sdk.R;

public class CompassCalibrationFragment extends DialogFragment implements SensorEventListener {

    /**
     * Orientation the activity requested before the dialog opened.
     */
    private int orientation;
    private TextView accuracyText;
    private SensorManager sensorManager;
    private Sensor sensorMagneticField;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * The layout has to contain the views compass_calibration_done and
     * compass_calibration_accuracy, which onCreateView looks up.
     */
    public static CompassCalibrationFragment newInstance(int layoutResId) {
        CompassCalibrationFragment fragment = new CompassCalibrationFragment();
        Bundle args = new Bundle();
        args.putInt("layout-res-id", layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps LOW, MEDIUM and HIGH to their labels; any other status, UNRELIABLE included, shows the
     * unreliable label. The label is placed in the accuracy format, and that text is then
     * announced for accessibility inside a second format.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        int accuracyResId = R.string.sp_unreliable;
        String compassAccuracyFormat = getString(R.string.sp_compass_accuracy);
        if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            accuracyResId = R.string.sp_low;
        } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            accuracyResId = R.string.sp_medium;
        } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            accuracyResId = R.string.sp_high;
        }
        accuracyText.setText(String.format(compassAccuracyFormat, getString(accuracyResId)));
        String format = getString(R.string.sp_accessibility_compass_calibration_accuray_format);
        accuracyText.announceForAccessibility(String.format(format, accuracyText.getText()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Steepath_Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Lock orientation while the dialog is shown; restored in onDismiss.
        orientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // The listener is registered only when the device has a magnetic field sensor; without
        // one, the accuracy text keeps its empty initial value.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensorMagneticField != null) {
            sensorManager.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_UI);
        }

        View layout = inflater.inflate(getArguments().getInt("layout-res-id"), container, false);

        View doneButton = layout.findViewById(R.id.compass_calibration_done);
        // Cancelling the dialog also dismisses it, so onDismiss still runs its cleanup.
        doneButton.setOnClickListener(v -> CompassCalibrationFragment.this.getDialog().cancel());

        accuracyText = (TextView) layout.findViewById(R.id.compass_calibration_accuracy);
        String compassAccuracyResId = getString(R.string.sp_compass_accuracy);
        // Fills the format with an empty string until the first accuracy callback arrives.
        accuracyText.setText(String.format(compassAccuracyResId, ""));

        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getActivity().setRequestedOrientation(orientation);

        // Unregisters under the same condition as the registration in onCreateView.
        if (null != sensorMagneticField) {
            sensorManager.unregisterListener(this, sensorMagneticField);
        }

        if (null != onDismissListener) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) { }

    /**
     * Sizes the window to its content, centers it on a white background and lets the back key or
     * an outside touch cancel it.
     */
    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.white);

        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public static boolean isCompassCalibrationNeeded(Context context) {
        return false;
    }
}
