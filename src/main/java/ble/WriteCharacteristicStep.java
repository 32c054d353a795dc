package ble;

import android.bluetooth.BluetoothGattService;

/**
 * The lock service whose 6903 characteristic is written, and the link it is written over.
 */
class WriteCharacteristicStep {

    final BluetoothGattService gatt;
    final Callback.Flow flow;

    WriteCharacteristicStep(BluetoothGattService gatt, Callback.Flow flow) {
        this.gatt = gatt;
        this.flow = flow;
    }
}
