/*
 * Contract for a Bluetooth scanner: start and stop scanning, restart it, and register scan
 * callbacks.
 */
package com.fenrelio.sdk.location;

public interface BluetoothScanner {

    void addScanCallback(BluetoothScanCallback scanCallback);

    void btStackDidRestart();

    void removeScanCallback(BluetoothScanCallback scanCallback);

    void restartScan();

    void start();

    void stop();
}
