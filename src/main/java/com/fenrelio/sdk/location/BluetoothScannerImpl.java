/*
 * Runs a continuous low-latency Bluetooth LE scan and passes each result to the registered
 * BluetoothScanCallback listeners. start() registers a receiver for adapter state changes, starts
 * the scan and joins the health-check registry, and stop() undoes all three. Scan failures and
 * adapter errors either restart the scan, cycle the adapter off and on through autoRecoverAdapter,
 * or send a restart-recommended or fatal-error broadcast. The adapter cycle depends on shared
 * state: autoRecoverAdapter sets the inherited scanEnabled flag and disables the adapter, the
 * STATE_OFF branch sees the flag and re-enables it, and the STATE_ON branch clears it and starts
 * scanning again.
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
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.sdk.utils.internal.HealthCheckRegistry;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class starts and stops BLE scanning when {@link #start()} and {@link #stop()} are called.
 * It also handles changes in Bluetooth state according to policies defined in {@link BluetoothServices}.
 */
final class BluetoothScannerImpl extends BleScanner implements BluetoothScanner, HealthCheckRegistry.Reportable {
    private Context context;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    /**
     * Listeners are called in the order they were added, once per result or batch.
     */
    private List<BluetoothScanCallback> callbacks = new ArrayList<>();

    /**
     * Counts adapter off/on cycles made by autoRecoverAdapter; nothing here resets it, so after
     * three cycles every later recovery gives up.
     */
    private int autoRestartCount = 0;

    /**
     * Consecutive registration failures since the last delivered scan result; it selects between
     * the restart-recommended and fatal-error broadcasts.
     */
    private int scanFailureCount = 0;

    /**
     * Internal handler. Used for simulating a scan failure for testing the scan failure handling.
     */
    private Handler handler = new Handler();

    /**
     * A flag to determine if the scan failure simulation is running
     */
    private boolean simulatingFailure = false;

    /**
     * A flag to determine if the scan failure was reported at the very moment it occurred
     */
    private boolean failureReported = false;


    /**
     * Flag for a paused scan. False by default
     */
    private boolean scanPaused = false;

    BluetoothScannerImpl(Context context) {
        super(context);
        this.context = context;
        this.scanSettings = createScanSettings();
        this.scanFilters = new ArrayList<>();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        // The scanner can be null here, for example when the adapter is off at construction, so
        // every use checks for null and the STATE_ON branch tries to obtain it again.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        Monitor.add("[ PHONE ]", "multiple advertisement=" + bluetoothAdapter.isMultipleAdvertisementSupported()
                + ", offloaded filtering="+bluetoothAdapter.isOffloadedFilteringSupported()
                + ", offloaded batching="+bluetoothAdapter.isOffloadedScanBatchingSupported());
        if (leScanner == null) {
            Monitor.add("[ ERROR ]", "failed to initialize BluetoothLeScanner!");
        }
        this.scanCallback = createScanCallback();
    }


    /**
     * Logs and skips the stop call when there is no scanner or the adapter is off, but always
     * cancels the inherited checks so no inactivity check fires after stopping.
     */
    private void stopScan() {
        Monitor.add("[SCANNER]", "stop scan: " + this);
        if (leScanner != null) {
            if (bluetoothAdapter.isEnabled()) {
                leScanner.stopScan(scanCallback);
            } else {
                Monitor.add("[ ERROR ]", "could not stop scan: adapter is disabled");
            }
        } else {
            Monitor.add("[ ERROR ]", "could not stop scan: no bluetooth scanner");
        }
        cancelChecks();
    }

    /**
     * Exceptions are caught because this also runs when registerStateReceiver failed and the
     * receiver was never registered.
     */
    private void unregisterStateReceiver() {
        try {
            context.unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used once the adapter is already off, where stopping a scan throws IllegalStateException;
     * that exception is swallowed, and the checks are still cancelled.
     */
    private void stopScanQuietly(){
        try {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        } catch (IllegalStateException expected) {
        } //BT not on
        cancelChecks();
    }

    @Override
    public void addScanCallback(BluetoothScanCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeScanCallback(BluetoothScanCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Stop comes first so the callback is not still registered when startScan reuses it.
     */
    @Override
    public void restartScan() {
        Monitor.add("[SCANNER]", "restarting scan...");
        stopScan();
        startScan();
    }

    /**
     * The receiver is registered before scanning so an adapter change during start-up still
     * reaches the STATE_ON or STATE_OFF handling.
     */
    @Override
    public void start() {
        registerStateReceiver();
        startScan();
        HealthCheckRegistry.register(this);
    }

    /**
     * Unregistering first means a later STATE_ON broadcast cannot call startScan after this
     * scanner has stopped.
     */
    @Override
    public void stop() {
        unregisterStateReceiver();
        stopScan();
        HealthCheckRegistry.unregister(this);
    }

    /**
     * Also serves as the health-check description through describe().
     */
    @Override
    public String toString() {
        return Utils.toString(this,
                "state=" + describeAdapterState(bluetoothAdapter),
                "callbacks=" + callbacks.size(),
                "last=" + Utils.toDurationSince(lastSeenTime));
    }

    private ScanCallback createScanCallback() {
        return new ScanCallback() {

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Skips a batch if a result arrived within roughly the report delay, for example
                // delay 5000 ms, now 100000: threshold is 95005, so a result seen at 96000
                // suppresses the batch; with the zero delay from createScanSettings the threshold
                // is now+5 and a past timestamp never exceeds it.
                if (lastSeenTime > (System.currentTimeMillis() - scanSettings.getReportDelayMillis() + 5) ) {
                    //ignore this, when this is called something relatively fresh has already been received
                    return;
                }
                lastSeenTime = System.currentTimeMillis();
                // lastSeenTime is updated even for an empty batch, so an empty batch still counts
                // as activity.
                if (results.size() > 0) {
                    for (BluetoothScanCallback callback : callbacks) {
                        callback.onBatchScanned(results);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Monitor.add("[ ERROR ]", "Bluetooth scan failure: " + errorCode);
                switch (errorCode) {
                    // The scan is already registered with this callback, so stopping and starting
                    // again clears that registration.
                    case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                        restartScan();
                        break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        Intent failureIntent;
                        // Counts 0 and 1 give a restart recommendation; the third consecutive
                        // failure and later ones give the fatal-error broadcast.
                        if (scanFailureCount < 2)
                            failureIntent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                        else
                            failureIntent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR");
                        scanFailureCount++;
                        failureIntent.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 4);
                        failureIntent.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);

                        // Sent through LocalBroadcastManager, so only receivers inside this app
                        // see it, unlike the context.sendBroadcast warnings elsewhere in this
                        // class.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(failureIntent);
                        stopScan();
                        break;
                    default:
                        if (scanSettings.getCallbackType() != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                            Monitor.add("[ PHONE ]", "hw callback types not supported");
                            scanSettings = createScanSettings();
                            restartScan();
                            break;
                        }
                        // With auto recovery the adapter is cycled off and on; otherwise the host
                        // app is told to restart Bluetooth and the scan is stopped.
                        if (BluetoothServices.isAutoRecoveryEnabled()) {
                            autoRecoverAdapter();
                        } else {
                            // Send external warning of restarting BluetoothAdapter
                            Intent intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                            intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 1);
                            intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            stopScan();
                        }
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // While either flag is set, results are dropped and a single registration failure
                // is reported; failureReported is cleared again only by scheduleSimulatedFailure
                // on the next startScan.
                if (simulatingFailure || scanPaused) {
                    if (!failureReported) {
                        onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
                        failureReported = true;
                    }
                } else {
                    // Any delivered result resets the consecutive failure count, so the next
                    // registration failure again starts with a restart recommendation.
                    scanFailureCount = 0;
                    lastSeenTime = System.currentTimeMillis();
                    for (BluetoothScanCallback callback : callbacks) {
                        callback.onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes(), result.getTimestampNanos());
                    }
                }
            }
        };
    }

    /**
     * Only the scan mode is set, so the report delay stays 0 and the callback type stays
     * CALLBACK_TYPE_ALL_MATCHES, which onScanFailed and onBatchScanResults rely on.
     */
    private static ScanSettings createScanSettings() {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return scanSettingsBuilder.build();
    }

    private void registerStateReceiver() {
        IntentFilter bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        try {
            // Registered on the context rather than locally, because adapter state broadcasts come
            // from the system.
            context.registerReceiver(stateReceiver, bluetoothIntentFilter);
        } catch (Exception e) {
            Monitor.add("[ ERROR ]", "failed to register bluetooth status listener: " + e.getLocalizedMessage());
        }
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which is handled like an adapter error below.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state != BluetoothAdapter.ERROR) {
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            Monitor.add("[SCANNER]", "Bluetooth ON");
                            // The scanner cached while the adapter was off stays null, so it is
                            // fetched again here; if it is still null, auto recovery cycles the
                            // adapter and the break skips startScan.
                            if (leScanner == null) {
                                leScanner = bluetoothAdapter.getBluetoothLeScanner();    //will be null when turning off
                                if (leScanner != null) {
                                    Monitor.add("[ DEBUG ]", "obtained BluetoothLeScanner");
                                } else if (BluetoothServices.isAutoRecoveryEnabled()) {
                                    autoRecoverAdapter();
                                    break;
                                } else {
                                    Monitor.add("[ DEBUG ]", "failed to obtain BluetoothLeScanner");
                                    Intent disabledWarning = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                                    disabledWarning.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 2);
                                    disabledWarning.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 2);
                                    context.sendBroadcast(disabledWarning);
                                }
                            }
                            // Clears the flag set by autoRecoverAdapter, ending one off/on cycle
                            // before scanning resumes.
                            scanEnabled=false;
                            startScan();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Monitor.add("[SCANNER]", "Bluetooth OFF");
                            stopScanQuietly();
                            // scanEnabled is set only by autoRecoverAdapter, so the adapter is
                            // switched back on only when this code switched it off.
                            if (scanEnabled) {
                                bluetoothAdapter.enable();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Monitor.add("[SCANNER]", "Bluetooth TURNING ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Monitor.add("[SCANNER]", "Bluetooth TURNING OFF");
                            break;
                        default:
                            Monitor.add("[SCANNER]", "WARNING - unhandled event: " + state);
                            break;
                    }
                } else {
                    Monitor.add("[SCANNER]", "Bluetooth ERROR");
                    if (BluetoothServices.isAutoRecoveryEnabled()) {
                        autoRecoverAdapter();
                    } else {
                        Intent bluetoothInactivityWarning = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                        bluetoothInactivityWarning.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
                        bluetoothInactivityWarning.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 0);
                        context.sendBroadcast(bluetoothInactivityWarning);
                    }
                }
            }
        }
    };

    /**
     * Example: the first three calls log 1/3, 2/3 and 3/3 and cycle the adapter; the fourth call
     * turns it off without setting scanEnabled and sends the restart warning instead.
     */
    private void autoRecoverAdapter() {
        if (autoRestartCount < 3) {
            Monitor.add("[ DEBUG ]", "BluetoothAdapter auto restart " + (autoRestartCount+1) + "" + File.separator + "" + 3);
            autoRestartCount++;
            stopScan();
            scanEnabled = true;
            // Disabling triggers STATE_OFF, which re-enables the adapter because scanEnabled is
            // now true.
            bluetoothAdapter.disable();
        } else {
            Monitor.add("[ DEBUG ]", "BluetoothAdapter auto restart failed. Tried " + 3 + " times.");
            stopScan();
            bluetoothAdapter.disable();
            Intent warningMessage = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
            warningMessage.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
            warningMessage.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 3);
            context.sendBroadcast(warningMessage);
        }
    }

    /**
     * Each call clears any pending task, so the 30 s timer counts from the latest start; a restart
     * at 20 s moves the trigger from 30 s to 50 s.
     */
    private void scheduleSimulatedFailure() {
        simulatingFailure = false;
        failureReported = false;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            Monitor.add("[ DEBUG ]", "FAKING BLUETOOTH SCAN ERROR NOW");
            simulatingFailure = true;
        }, 30000L);
    }

    private void startScan() {
        Monitor.add("[SCANNER]", "start scan: " + this);
        if (leScanner != null) {
            if (bluetoothAdapter.isEnabled()) {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            } else {
                Monitor.add("[ ERROR ]", "could not start scan: adapter is disabled");
            }
            // The check and the timer are scheduled even when the adapter is disabled, so
            // inactivity can still lead to onInactive.
            scheduleCheck();
            scheduleSimulatedFailure();
        } else {
            Monitor.add("[ ERROR ]", "could not start scan: no bluetooth scanner");
        }
    }

    /**
     * Sends an inactivity warning to other apps, then restarts the scan, which also reschedules
     * the checks.
     */
    @Override
    protected void onInactive() {
        Monitor.add("[SCANNER]", "Bluetooth inactivity warning");
        Intent bluetoothInactivityWarning = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_INACTIVITY_WARNING");
        context.sendBroadcast(bluetoothInactivityWarning);
        restartScan();
    }

    @Override
    public String describe() {
        return toString();
    }

    @Override
    protected BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Unknown state values are kept as a number so they still appear in the log.
     */
    private static String describeAdapterState(BluetoothAdapter bluetoothAdapter){
        if (bluetoothAdapter != null) {
            int state = bluetoothAdapter.getState();
            if (state == BluetoothAdapter.STATE_OFF) {
                return "OFF";
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                return "TURNING_OFF";
            } else if (state == BluetoothAdapter.STATE_ON) {
                return "ON";
            } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                return "TURNING_ON";
            } else {
                return "NOT_HANDLED-" + state;
            }
        } else {
            return "adapter not initialized";
        }
    }

    @Override
    public void btStackDidRestart() {
    }
}
