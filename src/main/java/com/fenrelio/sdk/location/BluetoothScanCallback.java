/*
 * Receives Bluetooth LE scan output either one device at a time or as a batch of ScanResult
 * objects.
 */
package com.fenrelio.sdk.location;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.util.List;

public interface BluetoothScanCallback {

    void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos);

    void onBatchScanned(List<ScanResult> results);
}
