/*
 * Runnable that sends one write of its value to characteristic 6903 and then posts a timeout 10 s
 * later on the service's main handler. The timeout is kept in the service's writeTask field, and
 * when it runs it passes the GATT and the value's length to handleWriteTimeout.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class WriteCharacteristicTimeoutTask implements Runnable {

    final WriteCharacteristicTimeoutStep step;
    final byte[] value;

    WriteCharacteristicTimeoutTask(WriteCharacteristicTimeoutStep step, byte[] value) {
        this.step = step;
        this.value = value;
    }

    public void run() {
        // Write the value to characteristic 6903 and schedule the write timeout
        BluetoothGattCharacteristic ch = step.gatt.getCharacteristic(BleService.CHARACTERISTIC_UUID_6903);
        ch.setValue(value);
        step.flow.gatt.writeCharacteristic(ch);
        BluetoothGatt gatt = step.flow.gatt;
        step.flow.callback.service.mainHandler.postDelayed(step.flow.callback.service.writeTask = () -> {
            step.flow.callback.handleWriteTimeout(gatt, value.length);
        }, 10000);
    }
}
