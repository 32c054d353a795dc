/*
 * Runs a continuous Bluetooth LE scan limited to one service UUID filter and passes each result on
 * to the registered BluetoothScanCallback listeners. start() registers an adapter state receiver,
 * builds low-latency settings, starts the scan and joins HealthCheckRegistry; stop() undoes those
 * steps. The ScanCallback updates lastSeenTime, seenAddresses and consecutiveErrors, which decide
 * when batches are dropped, when the scan is restarted and which status broadcast goes out on
 * failure. Auto recovery is a cycle across calls: autoRecover sets scanEnabled and disables the
 * adapter, the OFF event turns it back on, and the ON event clears the flag and restarts scanning.
 */
package com.fenrelio.sdk.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.sdk.utils.internal.HealthCheckRegistry;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BluetoothScanner implementation based on the BluetoothLeScanner API.
 */

final class LollipopBluetoothScanner extends BleScanner implements BluetoothScanner, HealthCheckRegistry.Reportable {
    /**
     * Kept for receiver registration and for the status broadcasts sent from the receiver and the
     * scan callback.
     */
    private Context context;

    private BluetoothAdapter adapter;
    /**
     * Null when the adapter yields no LE scanner, as while Bluetooth is off; the start and stop
     * paths then only log, and the STATE_ON handler asks for it again.
     */
    private BluetoothLeScanner leScanner;
    /**
     * Replaced on each preemptive restart, so every stopScan call reads this field to pass the
     * instance that started the current scan.
     */
    private ScanCallback scanCallback;

    /**
     * Null until start(), and may be rebuilt in onScanFailed; its report delay drives the batch
     * throttle.
     */
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    /**
     * Distinct device addresses seen since the last clear; more than 500 entries triggers a
     * preemptive restart.
     */
    private HashSet<String> seenAddresses = new HashSet<>();
    /**
     * Copy-on-write, so listeners can be added or removed while a result is being delivered
     * without disturbing the loop over them.
     */
    private CopyOnWriteArrayList<BluetoothScanCallback> scanCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Auto-recovery adapter restarts so far; autoRecover stops cycling the adapter once this
     * reaches 3.
     */
    private int restartAttempts = 0;
    /**
     * Registration failures in a row; reset to 0 whenever a single result or an accepted batch
     * arrives.
     */
    private int consecutiveErrors = 0;

    LollipopBluetoothScanner(Context context) {
        super(context);
        this.context = context;

        // Initialize a ScanFilter that triggers for eddystones

        scanFilters = new ArrayList<>();
        // The second UUID is a mask with every bit set, so an advertised service UUID must match
        // the first one exactly.
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(
                ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
        );
        scanFilters.add(builder.build());

        // Initialize adapter, scanner and ScanCallback

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            Monitor.e("failed to initialize BluetoothLeScanner!");
        }

        // This one instance serves both start and stop calls until restartScanPreemptively swaps
        // it out.
        scanCallback = createScanCallback();
    }

    /**
     * Stops the scan.
     */
    private void stopScanning() {
        // Unlike stopScanQuietly, this logs and skips stopScan when the scanner is missing or the
        // adapter is off; the pending checks are cancelled in every case.
        Monitor.add("[SCANNER]", "stop scan: " +this);

        if (leScanner != null) {
            if (adapter.isEnabled()) {
                leScanner.stopScan(scanCallback);
            } else {
                Monitor.e("could not stop scan: adapter is disabled");
            }
        } else {
            Monitor.e("could not stop scan: no bluetooth scanner");
        }
        cancelChecks();
    }

    /**
     * Receives the adapter state changes that drive recovery: an error state, adapter OFF, and
     * adapter ON, where scanning restarts.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            // Discovery and screen actions are registered too, but they end here or fall through
            // without effect.
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // MIN_VALUE stands for a missing EXTRA_STATE and is handled as a Bluetooth error.
                int event = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

                if (event == Integer.MIN_VALUE) {
                    Monitor.add("[SCANNER]", "Bluetooth ERROR");
                    if (BluetoothServices.isAutoRecoveryEnabled()) {
                        autoRecover();
                    } else {
                        // Without auto recovery, the app is told through a global broadcast rather
                        // than the local one used in the scan callback.
                        Intent intentToSend = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                        intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
                        intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 0);
                        context.sendBroadcast(intentToSend);
                    }
                } else {
                    switch (event) {
                        case BluetoothAdapter.STATE_OFF:
                            Monitor.add("[SCANNER]", "Bluetooth OFF");
                            // The quiet variant is used because stopScan can throw
                            // IllegalStateException once the adapter is going down.
                            stopScanQuietly();
                            // autoRecover sets scanEnabled just before disabling the adapter, so
                            // this OFF event completes the first half of a recovery cycle.
                            if (scanEnabled) {
                                // Turn the adapter back on after an auto recovery restart
                                adapter.enable();
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Monitor.add("[SCANNER]", "Bluetooth ON");

                            // A scanner missing since construction, when the adapter was off, is
                            // fetched again now that it is on.
                            if (leScanner == null) {
                                leScanner = adapter.getBluetoothLeScanner();
                                if (leScanner != null) {
                                    Monitor.d("obtained BluetoothLeScanner");
                                } else {
                                    if (BluetoothServices.isAutoRecoveryEnabled()) {
                                        autoRecover();
                                        // The break skips startScanning, because autoRecover has
                                        // already begun disabling the adapter again.
                                        break;
                                    } else {
                                        Monitor.e("failed to obtain BluetoothLeScanner");
                                        Intent intentToSend = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                                        intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 2);
                                        intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 2);
                                        context.sendBroadcast(intentToSend);
                                    }
                                }
                            }
                            // Clearing the flag ends the recovery cycle, so a later OFF event does
                            // not turn the adapter back on; with no scanner, startScanning only
                            // logs.
                            scanEnabled = false;
                            startScanning();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Monitor.add("[SCANNER]", "Bluetooth TURNING OFF");
                           break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Monitor.add("[SCANNER]", "Bluetooth TURNING ON");
                            break;
                        default:
                            Monitor.add("[SCANNER]", "WARNING - unhandled event: " + event);
                            break;
                    }
                }
            }
        }
    };

    /**
     * unregisterReceiver throws if the receiver was never registered, as after a failed
     * registerStateReceiver, so the exception is caught here.
     */
    private void stopStateListening() {
        try {
            context.unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop the scan, but suppress errors.
     * If e.g. stopping the scan fails because Bluetooth is being turned off, the failure would be normal and ignored.
     */
    private void stopScanQuietly() {
        try {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        } catch (IllegalStateException e) {
        }
        // Runs even when stopScan threw, so pending checks never outlive a stopped scan.
        cancelChecks();
    }

    /***********************************************************************************************
     *
     * Service implementation
     *
     ***********************************************************************************************/

    @Override
    public void addScanCallback(BluetoothScanCallback scanCallback) {
        // Duplicates are allowed, so a listener added twice gets each result twice, and one remove
        // takes away only one entry.
        scanCallbacks.add(scanCallback);
    }

    @Override
    public void removeScanCallback(BluetoothScanCallback scanCallback) {
        scanCallbacks.remove(scanCallback);
    }

    /**
     * Intentionally empty: this scanner reacts to adapter state broadcasts instead.
     */
    @Override
    public void btStackDidRestart() {
    }

    /**
     * Manually restart the scan.
     */
    @Override
    public void restartScan() {
        // Reuses the current settings and callback; onScanFailed and onInactive both call this.
        Monitor.add("[SCANNER]", "restarting scan...");
        stopScanning();
        startScanning();
    }

    /**
     * Start the scan - keeps running until explicitly stopped.
     */
    @Override
    public void start() {
        // The receiver goes first so state changes during start are seen, and the settings must
        // exist before startScanning passes them to startScan.
        registerStateReceiver();
        scanSettings = createScanSettings(false);
        startScanning();
        HealthCheckRegistry.register(this);
    }

    @Override
    public void stop() {
        // The receiver is removed first so that an ON event cannot start the scan again after it
        // is stopped.
        stopStateListening();
        stopScanning();
        HealthCheckRegistry.unregister(this);
    }

    @Override
    public String toString() {
        return Utils.toString("LollipopBluetoothScanner", this,
                "state=" + describeAdapterState(adapter),
                "scanMode=" + getScanMode(),
                "callbacks=" + scanCallbacks.size(),
                "last=" + Utils.toDurationSince(lastSeenTime));
    }


    /***********************************************************************************************
     *
     * The rest
     *
     ***********************************************************************************************/

    private static ScanSettings createScanSettings(boolean forIBeaconRanging) {
        // The batching variant buffers results and delivers them through onBatchScanResults every
        // 500 ms; the default variant delivers single results through onScanResult.
        if (forIBeaconRanging) {
            return new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .setReportDelay(500L)
                    .build();
        } else {
            return new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        }
    }

    private ScanCallback createScanCallback() {
        return new ScanCallback() {

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Example with a 500 ms report delay: a batch arriving 300 ms after the last
                // accepted one finds lastSeenTime above now minus 495 and is dropped, without
                // updating lastSeenTime.
                if (lastSeenTime > System.currentTimeMillis() - scanSettings.getReportDelayMillis() + 5) {
                    // Ignore duplicate batches that were reported too fast
                    return;
                } else if (seenAddresses.size() > 500) {
                    // In case of multiple devices seen, restart the scanning to dump memory
                    seenAddresses.clear();
                    // The batch that finds the set over its limit is dropped rather than
                    // delivered.
                    restartScanPreemptively();
                } else {
                    lastSeenTime = System.currentTimeMillis();
                    consecutiveErrors = 0;
                    if (results.size() > 0) {
                        for (ScanResult result : results) {
                            seenAddresses.add(result.getDevice().getAddress());
                        }
                        for (BluetoothScanCallback callback : scanCallbacks) {
                            callback.onBatchScanned(results);
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Monitor.e("Bluetooth scan failure: " + errorCode);
                // The scan is stopped and started again with the same callback.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    restartScan();
                } else if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {

                    Intent intentToSend;
                    // Example: the first two failures in a row (counter 0 and 1) recommend a
                    // restart, and the third and later ones (counter 2 or more) report a fatal
                    // stack error.
                    if (consecutiveErrors < 2) {
                        intentToSend = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");

                    } else {
                        intentToSend = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR");
                    }
                    consecutiveErrors++;
                    intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 4);
                    intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentToSend);
                    stopScanning();
                } else if (scanSettings.getCallbackType() != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    Monitor.add("[ PHONE ]", "hw callback types not supported");
                    scanSettings = createScanSettings(false); // default callback type: all matches
                    restartScan();
                } else {
                    if (BluetoothServices.isAutoRecoveryEnabled()) {
                        autoRecover();
                    } else {
                        Intent intentToSend = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                        intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 1);
                        intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentToSend);
                        stopScanning();
                    }
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Example: once 501 distinct addresses have been recorded, the next result clears
                // the set, is not delivered, and the scan restarts.
                if (seenAddresses.size() > 500) {
                    // In case of multiple devices seen, restart the scanning to dump memory
                    seenAddresses.clear();
                    restartScanPreemptively();
                } else {
                    lastSeenTime = System.currentTimeMillis();
                    consecutiveErrors = 0;
                    seenAddresses.add(result.getDevice().getAddress());

                    for (BluetoothScanCallback callback : scanCallbacks) {
                        callback.onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes(), result.getTimestampNanos());
                    }
                }
            }
        };
    }

    private int getScanMode() {
        if (scanSettings != null) {
            return scanSettings.getScanMode();
        }
        // -1 marks that start() has not yet built settings; it appears in toString.
        return -1;
    }

    private boolean isAdapterOn() {
        // Requires the adapter to be enabled and also in STATE_ON, so the transitional TURNING
        // states count as off.
        return adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    private void restartScanPreemptively() {
        if (isAdapterOn()) {
            Monitor.add("[SCANNER]", "preemptive scan restart: " +this);

            // The old callback must stop its scan before it is replaced, or that scan would keep
            // running with no reference left to stop it.
            leScanner.stopScan(scanCallback);
            scanCallback = createScanCallback();
            cancelChecks();
            try {
                // Blocks the thread delivering the scan result for 500 ms between stop and start.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The same filters and settings as startScanning are used, so the restarted scan stays
            // limited to the service UUID filter.
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
            // When the adapter is off none of this runs, so the scan is not restarted even though
            // seenAddresses was already cleared.
            scheduleCheck();
        }
    }

    private void registerStateReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Screen actions are registered, but the receiver takes no action on them.
        intent.addAction(Intent.ACTION_SCREEN_ON);
        intent.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            context.registerReceiver(stateReceiver, intent);
        } catch (Exception e) {
            // On failure the scan still starts, but adapter state changes go unseen and no
            // recovery is driven by them.
            Monitor.e("failed to register bluetooth status listener: " + e.getLocalizedMessage());
        }
    }

    /**
     * Handles errors and auto recovery tries.
     */
    private void autoRecover() {
        // Example: calls with restartAttempts at 0, 1 and 2 each cycle the adapter; a fourth call
        // disables it, does not set scanEnabled itself, and broadcasts error code 3.
        if (restartAttempts < 3) {
            Monitor.d("BluetoothAdapter auto restart " + (restartAttempts + 1) + File.separator + "3");
            restartAttempts++;
            stopScanning();
            scanEnabled = true;
            adapter.disable();
        } else {
            Monitor.d("BluetoothAdapter auto restart failed. Tried 3 times.");
            stopScanning();
            adapter.disable();
            Intent intentToSend = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
            intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
            intentToSend.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 3);
            context.sendBroadcast(intentToSend);
        }
    }

    private void startScanning() {
        if (leScanner != null) {
            if (adapter.isEnabled()) {
                Monitor.add("[SCANNER]", "start scan: " + this);
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            } else {
                Monitor.e("could not start scan: adapter is disabled");
            }
            // The check is scheduled even when the adapter is disabled, but not when there is no
            // scanner.
            scheduleCheck();
        } else {
            Monitor.e("could not start scan: no bluetooth scanner");
        }
    }

    @Override
    public String describe() {
        // Reported to HealthCheckRegistry as the same summary toString builds.
        return toString();
    }

    /**
     * Static and null-tolerant, so toString works before the adapter is obtained.
     */
    private static String describeAdapterState(BluetoothAdapter adapter) {
        if (adapter != null) {
            int state = adapter.getState();
            if (state == BluetoothAdapter.STATE_OFF) return "OFF";
            if (state == BluetoothAdapter.STATE_TURNING_OFF) return "TURNING_OFF";
            if (state == BluetoothAdapter.STATE_ON) return "ON";
            if (state == BluetoothAdapter.STATE_TURNING_ON) return "TURNING_ON";
            return "NOT_HANDLED-" + state;
        } else {
            return "adapter not initialized";
        }
    }

    @Override
    protected void onInactive() {
        Monitor.add("[SCANNER]", "Bluetooth inactivity warning");
        Intent intentToSend = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_INACTIVITY_WARNING");
        context.sendBroadcast(intentToSend);
        restartScan();
    }

    @Override
    protected BluetoothAdapter getBluetoothAdapter() {
        // Exposes the adapter obtained in the constructor to the base class.
        return adapter;
    }

}
