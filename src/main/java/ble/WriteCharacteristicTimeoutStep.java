package ble;

import android.bluetooth.BluetoothGattService;

/**
 * The lock service whose 6903 characteristic is written, and the link it is written over.
 */
class WriteCharacteristicTimeoutStep {

    final BluetoothGattService gatt;
    final Callback.Flow flow;

    WriteCharacteristicTimeoutStep(BluetoothGattService gatt, Callback.Flow flow) {
        this.gatt = gatt;
        this.flow = flow;
    }
}
