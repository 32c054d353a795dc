/*
 * Shows the SDK's positioning dialogs: a compass calibration fragment, a not-supported notice, and
 * a dialog asking the user to turn on what the current location provider needs.
 * bindPositioningDialog fills the enable dialog by checking the provider's Bluetooth and GPS needs
 * against the device state. showEnablePositioningDialog returns a Refresher that runs the same
 * binding again on the same dialog and view, so the caller can refresh it when the device state
 * changes.
 */
package com.fenrelio.sdk.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.location.BluetoothServices;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.maps.defaults.CompassCalibrationFragment;

final class PositioningDialogs {

    interface Refresher {
        void refresh();
    }

    /**
     * Uses the activity's platform android.app FragmentManager and shows the fragment under the
     * tag "compass-calibration-fragment".
     */
    static void showCompassCalibration(Activity context){
        FragmentManager fragmentManager = context.getFragmentManager();
        CompassCalibrationFragment.newInstance(R.layout.fragment_compass_calibration)
                .show(fragmentManager,"compass-calibration-fragment");
    }

    /**
     * The dialog is dismissed, with its views left untouched, once no need is unmet, e.g. a
     * provider that needs Bluetooth but not GPS while Bluetooth is on. Otherwise each panel is
     * shown only if the provider needs it.
     */
    private static void bindPositioningDialog(AlertDialog dialog, View view) {

        final boolean isButtonEnabled = !(
                LocationServices.getLocationProvider().requiresBluetooth() &&
                    !BluetoothServices.isBluetoothOn()) && !(
                LocationServices.getLocationProvider().requiresGps() &&
                    !LocationServices.isLocationOn(view.getContext()));

        if(isButtonEnabled){
            dialog.dismiss();
            return;
        }

        if(LocationServices.getLocationProvider().requiresBluetooth()) {
            view.findViewById(R.id.bluetooth_switch_panel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.bluetooth_switch_panel).setVisibility(View.GONE);

        }

        if(LocationServices.getLocationProvider().requiresGps()){
            view.findViewById(R.id.location_switch_panel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.location_switch_panel).setVisibility(View.GONE);
        }

        SwitchCompat enableBluetoothSwitch = view.findViewById(R.id.enable_bluetooth_switch);
        // The listener is detached while setChecked mirrors the Bluetooth state, so this
        // programmatic change does not call enableBluetooth. Only user toggles after the listener
        // is attached again do.
        enableBluetoothSwitch.setOnCheckedChangeListener(null);
        enableBluetoothSwitch.setEnabled(LocationServices.getLocationProvider().requiresBluetooth());
        enableBluetoothSwitch.setChecked(BluetoothServices.isBluetoothOn());
        enableBluetoothSwitch.setOnCheckedChangeListener((compoundButton, newValue) -> BluetoothServices.enableBluetooth(newValue));

        TextView btStatusText = view.findViewById(R.id.bluetooth_status);
        // Each status text uses the accent colour when its service is on and the error colour when
        // it is off.
        if(BluetoothServices.isBluetoothOn()){
            btStatusText.setText(R.string.sp_status_on);
            btStatusText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
        } else {
            btStatusText.setText(R.string.sp_status_off);
            btStatusText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.design_default_color_error));
        }

        Button enableLocationButton = view.findViewById(R.id.enable_location_button);
        enableLocationButton.setOnClickListener((button)-> {
            Intent enable = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when the view's context
            // is not an Activity.
            enable.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(enable);
        });

        TextView locationStatusText = view.findViewById(R.id.location_status);
        if(LocationServices.isLocationOn(view.getContext())){
            locationStatusText.setText(R.string.sp_status_on);
            locationStatusText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
        } else {
            locationStatusText.setText(R.string.sp_status_off);
            locationStatusText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.design_default_color_error));
        }
    }

    static void showNotSupportedDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.sp_not_supported_dialog_title)
                .setMessage(R.string.sp_not_supported_dialog_body)
                .setCancelable(true)
                .setPositiveButton(R.string.sp_close, (dialogInterface, i) -> dialogInterface.cancel())
                .show();
    }

    static Refresher showEnablePositioningDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.sp_dialog_enable_positioning,
                null, false);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setMessage(R.string.sp_dialog_enable_positioning_body)
                .setCancelable(true)
                .setOnDismissListener(dismissListener::onDismiss)
                .create();

        // Binding runs once before the dialog is shown, and every later refresh reads the provider
        // and device state again.
        bindPositioningDialog(dialog, dialogView);
        dialog.show();

        // The Refresher holds on to the dialog and its view, so each refresh works on the same
        // dialog after it is shown.
        return () -> bindPositioningDialog(dialog, dialogView);
    }
}
