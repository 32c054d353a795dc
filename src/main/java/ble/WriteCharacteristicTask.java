/*
 * Runnable that puts its value into characteristic 6903, looked up through step.gatt, and sends a
 * single write through step.flow.gatt.
 */
package ble;

import android.bluetooth.BluetoothGattCharacteristic;

class WriteCharacteristicTask implements Runnable {

    final WriteCharacteristicStep step;
    final byte[] value;

    WriteCharacteristicTask(WriteCharacteristicStep step, byte[] value) {
        this.step = step;
        this.value = value;
    }

    public void run() {
        // Write the value to characteristic 6903
        BluetoothGattCharacteristic ch = step.gatt.getCharacteristic(BleService.CHARACTERISTIC_UUID_6903);
        ch.setValue(value);
        step.flow.gatt.writeCharacteristic(ch);
    }
}
