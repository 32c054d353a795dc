/*
 * Provides Bluetooth inactivity detection for subclasses that supply the adapter and update
 * `lastSeenTime`. After scheduleCheck, a ScanTask runs every `inactivityThreshold` ms and calls
 * onInactive when the adapter is on and nothing has been seen for longer than that threshold. The
 * threshold starts at 15000 ms and can be replaced per device model. The constructor resolves the
 * device's market name asynchronously and looks it up in a bundled JSON config. cancelChecks stops
 * the cycle.
 */
package com.fenrelio.sdk.location;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaredrummler.android.device.DeviceName;
import com.fenrelio.sdk.R;
import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BleScanner {
    @Deprecated
    protected boolean scanActive = false;

    protected boolean scanEnabled = false;
    protected long lastSeenTime = -1;
    private int inactivityThreshold = 15000;
    private android.os.Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself after every run, including runs that called onInactive, until cancelChecks
     * clears the handler or the scanner is collected.
     */
    private static class ScanTask implements Runnable {
        private WeakReference<BleScanner> owner;

        @Override
        public void run() {
            final BleScanner scanner = owner.get();
            if(scanner == null)
                return;

            if(scanner.isInactive()) {
                scanner.onInactive();
            }

            scanner.postDelayed(ScanTask.this);
        }

        private ScanTask(BleScanner ownerService) {
            this.owner = new WeakReference<>(ownerService);
        }
    }

    /**
     * A null adapter never counts as inactive; with `lastSeenTime` still at -1 the difference is
     * huge, so an adapter that is on counts as inactive at once.
     */
    private boolean isInactive() {
        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if(bluetoothAdapter == null)
            return false;

        final boolean bleScannerState = (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
        final long timeNow = System.currentTimeMillis();
        final long timeDiff = (timeNow - lastSeenTime);
        // Example: threshold 15000 and last seen 16000 ms ago gives true; 15000 ms ago gives
        // false.
        return (bleScannerState && (timeDiff > inactivityThreshold));
    }

    protected abstract void onInactive();
    protected abstract BluetoothAdapter getBluetoothAdapter();

    protected void scheduleCheck() {
        postDelayed(new ScanTask(this));
    }

    protected void cancelChecks() {
        handler.removeCallbacksAndMessages(null);
    }

    protected BleScanner(Context context) {
        requestDeviceName(context);
    }

    private void requestDeviceName(Context context) {
        DeviceName.with(context).request((info, error) -> {
            if(info != null) {
                loadScanConfig(context, info.getName());
            }
        });
    }

    private void loadScanConfig(final Context context, final String marketName) {
        FileReader.asJSONArray(context, R.raw.ble_scan_config, jsonArray -> {
            applyScanConfig(jsonArray, marketName);
        });
    }

    /**
     * The first entry with both keys, an exact market name match and a threshold of at least 1000
     * ms wins; malformed entries are logged and skipped.
     */
    private void applyScanConfig(JSONArray jsonArray, final String marketName) {
        boolean loaded = false;

        for(int i = 0; i < jsonArray.length(); i++) {
            try {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);

                if(!jsonObject.has("marketName"))
                    continue;

                if(!jsonObject.has("inactivityThreshold"))
                    continue;

                final String rulesMarketName = jsonObject.getString("marketName");

                if(rulesMarketName.compareTo(marketName) != 0)
                    continue;

                final int threshold = jsonObject.getInt("inactivityThreshold");

                //ignore thresholds below one second
                if(threshold < 1000)
                    continue;

                loaded = true;
                inactivityThreshold = threshold;
                break;

            } catch (JSONException e) {
                Monitor.e(e);
                continue;
            }
        }

        if(!loaded) {
            // With no usable match, the default is restored even if an earlier call had loaded a
            // threshold.
            inactivityThreshold = 15000;
        } else {
            Monitor.add("[SCANNER]", "inactivity threshold: " + inactivityThreshold);
        }
    }

    private void postDelayed(Runnable runnable) {
        // Clears every pending post, so only one check waits at a time; a new threshold takes
        // effect from the next post.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, inactivityThreshold);
    }
}
