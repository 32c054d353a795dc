package com.fenrelio.sdk.location;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.PermissionUtils;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.Arrays;

/**
 * Static helpers only. The flags are process-wide and are updated by the receiver that init
 * registers.
 */
public class BluetoothServices {

    /**
     * Notify clients that Android BluetoothAdapter is acting we are not getting all advertisements.
     * RSSI values are not changing: the values are the same to several a seconds in a row
     */
    public static final String STATUS_BLUETOOTH_INACTIVITY_WARNING = "com.fenrelio.sdk.STATUS_BLUETOOTH_INACTIVITY_WARNING";

    /**
     * Notify clients that Android Bluetooth service is in fatal state that automatic recovery did not help.
     */
    public static final String STATUS_BLUETOOTH_RESTART_RECOMMENDED = "com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED";

    /**
     * Notify clients that Android Bluetooth service is in fatal error state.
     */
    public static final String STATUS_BLUETOOTH_STACK_FATAL_ERROR = "com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR";

    /**
     * If a broadcast intent was sent to indicate an error is resolvable by an activity.
     * Send activity that have startActivity.
     */
    public static final String ERROR_CODE = "com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE";

    /**
     * Extra key whose value is one of the REASON_* codes below.
     */
    public static final String REASON = "com.fenrelio.sdk.location.bluetoothservices.REASON";

    /**
     * A general recoverable bluetooth adapter error.
     */
    public static final int REASON_BLUETOOTH_ADAPTER_ERROR = 0;

    /**
     * If BluetoothAdapter start in fatal scan failure state and the reason was unknown.
     * The fix to thi seems to power off bluetooth adapter and power it manually on
     */
    public static final int REASON_BLUETOOTH_SCAN_FAILURE = 1;

    /**
     * If BluetoothAdapter start in this state, we should generate a report a give up
     */
    public static final int REASON_BLUETOOTH_LE_SCANNER_DID_NOT_START = 2;

    /**
     * Bluetooth seems to be in still in fatal state, and automatic recovery did not help.
     * Restart the application and if it does not help, restart the whole device.
     */
    public static final int REASON_BLUETOOTH_ADAPTER_AUTO_RESTART_NOT_HELPING = 3;

    /**
     * Registration failed with unknown reason.
     * This error code is returned when registration failed with a reason that is not documented already.
     */
    public static final int REASON_SCAN_FAILED_APPLICATION_REGISTRATION_FAILED = 4;

    /**
     * Helper value for determining if bluetooth adapter auto-recovery is in-progress or not
     */
    private static boolean isRestartingAdapter = false;

    /**
     * Helper flag for checking if bluetooth adapter needs to be restarted
     */
    private static boolean isAdapterRestartRecommended = false;

    /**
     * Flag for enabling/disabling auto bluetooth recovery
     */
    private static boolean isAutoRecoveryEnabled = false;

    /**
     * Gates debug output only. A SecurityException is logged even when this is off.
     */
    private static boolean verboseLogging = false;

    private BluetoothServices() {}

    /**
     * Enable or disable Bluetooth
     *
     * @param enable If true Bluetooth will be enabled, otherwise it will be disabled.
     */
    public static void enableBluetooth(boolean enable) {
        if (verboseLogging) Monitor.d("enableBluetooth: " + enable);
        // The adapter is null on devices without Bluetooth. Then nothing happens.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                if (enable) {
                    // False means the enable request could not be started.
                    boolean isEnabled = adapter.enable();
                    if (!isEnabled && verboseLogging) {
                        Monitor.d("Bluetooth was not enabled");
                    }
                } else {
                    // False means the disable request could not be started, so no STATE_OFF follows.
                    if (!adapter.disable()) isRestartingAdapter = false;
                }
            } catch (SecurityException e) {
                if (!enable) isRestartingAdapter = false;
                // Caught so that a missing permission does not crash the caller.
                Monitor.e(e);
            }
        } else {
            if (verboseLogging) {
                Monitor.e("Unable to enable Bluetooth: invalid BluetoothAdapter");
            }
        }
    }

    /**
     * Creates a new bluetooth scanner
     *
     * @return the bluetooth scanner
     */
    public static BluetoothScanner getBluetoothScanner(Context context) {
        // Returns a new scanner on every call, so the caller owns its start and stop.
        return new LollipopBluetoothScanner(context);
    }

    static void init(Context context) {
        // Without BLE no receiver is registered. Then restartBluetooth never switches Bluetooth
        // back on and the restart flag never changes.
        if (isBleSupported(context)) {
            registerSystemStatusBroadcastReceiver(context);
        }
    }

    public static boolean isAdapterRestartRecommended() {
        return isAdapterRestartRecommended;
    }

    public static boolean isAutoRecoveryEnabled() {
        return isAutoRecoveryEnabled;
    }

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Also false when the device has no adapter.
        if (adapter == null) return false;
        return adapter.isEnabled();
    }

    private static void registerSystemStatusBroadcastReceiver(Context context) {
        // One receiver serves two sources: the SDK's local restart recommendation and the system
        // adapter state broadcast.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (verboseLogging) {
                    Monitor.d(Utils.toString("BluetoothServices", this,
                            intent.toString(), "extras=" + intent.getExtras(),
                            "process=" + Utils.getAppProcessName(context),
                            "isAdapterRestartRecommended=" + isAdapterRestartRecommended,
                            "isRestartingAdapter=" + isRestartingAdapter,
                            "granted permissions=" + Arrays.toString(PermissionUtils.getGrantedRequiredPermissions(context))));
                }
                if (intent.getAction().equals(BluetoothServices.STATUS_BLUETOOTH_RESTART_RECOMMENDED)) {
                    // SDK tells that Bluetooth Adapter needs to be physically restarted.
                    // Some application/user must modify Bluetooth status
                    isAdapterRestartRecommended = true;

                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                    // A missing extra counts as ERROR. Any valid state clears an earlier restart
                    // recommendation.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    isAdapterRestartRecommended = (state == BluetoothAdapter.ERROR);

                    if (isRestartingAdapter) {
                        // Wait for BluetoothAdapter to reach the off state before calling .enable()
                        // This makes it sure that power is turned Off/On.
                        if (state == BluetoothAdapter.STATE_OFF) {
                            // Cleared before enabling, so a later STATE_OFF does not power the
                            // adapter on again.
                            isRestartingAdapter = false;
                            enableBluetooth(true);
                        }
                    }
                }
            }
        };

        // Bluetooth Restart recommended (from our own libraries)
        IntentFilter restartRecommendedFilter = new IntentFilter();
        restartRecommendedFilter.addAction(BluetoothServices.STATUS_BLUETOOTH_RESTART_RECOMMENDED);
        // Registered with LocalBroadcastManager, so only same-process broadcasts reach this
        // filter.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, restartRecommendedFilter);

        // Bluetooth ACTION_STATE_CHANGED
        IntentFilter adapterFilter = new IntentFilter();
        adapterFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A system broadcast needs a real context registration. It is never unregistered here.
        context.registerReceiver(broadcastReceiver, adapterFilter);
    }

    /**
     * Two-step restart: disable now, and the receiver enables again once STATE_OFF arrives. This
     * depends on init having registered the receiver.
     */
    public static void restartBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Already off: no STATE_OFF broadcast would follow to complete the restart.
        if (adapter == null || adapter.getState() == BluetoothAdapter.STATE_OFF) return;
        isRestartingAdapter = true;
        enableBluetooth(false);
    }

    public static void setAutoRecoveryEnabled(boolean enabled) {
        isAutoRecoveryEnabled = enabled;
    }

    public static void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }
}
