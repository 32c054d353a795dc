/*
 * Runs beacon-based indoor positioning. Bluetooth LE scan results are forwarded to a GuideService,
 * which calls back with beacon-fence events and locations; locations are tagged with building and
 * floor and posted to listeners on the main thread. configure creates the scanner and starts the
 * guide. addListener and removeListener start and stop positioning as the listener set fills and
 * empties. While started with a known building, a ScanTask asks the guide for a position update
 * every second.
 */
package com.fenrelio.sdk.location;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenrelio.sdk.common.DeveloperOptions;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.utils.internal.HealthCheckRegistry;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class IpsLocationSource extends BaseLocationSource implements HealthCheckRegistry.Reportable {

    private final Context context;
    private final BeaconRegistry beaconRegistry;
    private final GuideOptions guideOptions;
    private final BluetoothScanCallback scanCallback;
    private final BeaconResolver buildingManager;
    private BluetoothScanner scanner;
    /**
     * Main-looper handler. Listener delivery and the ScanTask loop run here, and stopPositioning
     * clears every pending post from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SdkConfig config;
    private boolean started = false;
    private final Set<LocationListener> listeners = new LinkedHashSet<>();
    /**
     * Wall-clock millis of the last valid location published; 0 means none yet and shows as NaN in
     * describe and toString.
     */
    private long lastFixTime = 0;
    private final Runnable scanTask;

    IpsLocationSource(final Context context) {
        this.context = context;

        GuideService guide = new LowLevelGuide();
        guide.initialize();

        beaconRegistry = new BeaconRegistry();
        guideOptions = new BeaconGuideOptions(context, beaconRegistry);
        // The methods below reach the guide through LocationHub.getGuide() rather than through a
        // field.
        LocationHub.register(guideOptions);
        LocationHub.register(guide);

        buildingManager = new BeaconResolver(context);
        // When building data is ready, reapply the guide options and arm the one-second
        // position-update loop, even if startPositioning skipped it for "no-building".
        buildingManager.addCallback(new BaseLocationSource() {
            @Override
            public void onNddReady(File file, String building) {
                guideOptions.apply();
                scheduleCheck();
            }
        });

        // Only forwards raw results to the guide. It is attached to the scanner in configure and
        // detached in shutdown.
        this.scanCallback = new BluetoothScanCallback() {
            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
                guide.onBeaconScanned(device.getAddress(), scanRecord, rssi, timestampNanos);
            }

            @Override
            public void onBatchScanned(List<ScanResult> results) {
                guide.onScanResults(results);
            }
        };

        // The guide calls back into onBeaconFence and publishLocation below.
        guide.addListener(this);

        this.scanTask = new ScanTask(this);
    }

    private void scheduleCheck() {
        // Removing before posting keeps at most one pending ScanTask, so repeated calls from
        // onNddReady and each task run never stack loops.
        handler.removeCallbacks(this.scanTask);
        handler.postDelayed(this.scanTask, 1000);
    }

    private void stopPositioning() {
        if (started) {
            // Drops every pending post, including the ScanTask loop and any listener delivery not
            // yet run.
            handler.removeCallbacksAndMessages(null);
            buildingManager.shutdown();
            beaconRegistry.unregister(context);
            if (scanner != null) {
                scanner.stop();
            }
            started = false;
        }
    }

    @Override
    public String describe() {
        return Utils.toString("IpsLocationSource", this,
                 "isStarted=" + started,
                 "callbacks=" + listeners.size(),
                 "last=" + (lastFixTime != 0 ? Utils.toDurationSince(lastFixTime) : "NaN"));
    }

    void restartScanning() {
        if (scanner != null) {
            scanner.restartScan();
        }
    }

    //region -- Service lifecycle --

    void shutdown() {
        // Unlike stopPositioning, this also stops the guide and detaches the scan callback.
        // Listeners stay in the set, so a later configure restarts positioning for them.
        HealthCheckRegistry.unregister(this);

        if (scanner != null) {
            scanner.removeScanCallback(scanCallback);
        }

        LocationHub.getGuide().stop();
        stopPositioning();
    }

    @Override
    public String toString() {
        return Utils.toString(this,
                "isStarted=" + started,
                "callbacks=" + listeners.size(),
                "last=" + (lastFixTime != 0 ? Utils.toDurationSince(lastFixTime) : "NaN"));
    }

    void configure(SdkConfig config) {
        this.config = config;

        // Health reporting is registered only when the developer option enables it.
        if (DeveloperOptions.isHealthMonitorEnabled(config.getDeveloperOptions())) {
            HealthCheckRegistry.register(this);
        }

        // Null when the device lacks BLE support; positioning then runs without a scanner.
        scanner = createScanner(context, config);
        if (scanner != null) {
            scanner.addScanCallback(scanCallback);
        }

        LocationHub.getGuide().start();

        if (!listeners.isEmpty()) {
            startPositioning(config);
        }
    }

    boolean isStarted() {
        return started;
    }

    private void startPositioning(SdkConfig config) {
        if (!started) {
            // Starts only while the guide is running. Otherwise it logs and stays stopped until
            // the next addListener or configure call retries.
            if (LocationHub.getGuide().isRunning()) {
                Monitor.add("[  IPS  ]", "Positioning wakes up");
                started = true;
                // Unregister first so the registry ends up registered once per start.
                beaconRegistry.unregister(context);
                beaconRegistry.register(context);
                buildingManager.start(config);
                if (scanner != null) {
                    scanner.start();
                }
                // The update loop is armed here only for a known building; with "no-building" it
                // waits for onNddReady.
                if (!buildingManager.getBuildingRef().equals("no-building")) {
                    scheduleCheck();
                }
            } else {
                Monitor.e("Positioning not started");
            }
        }
    }

    //region -- Bluetooth scanning --

    private static BluetoothScanner createScanner(Context context, SdkConfig config) {
        // No BLE gives no scanner. The test developer option picks BluetoothScannerImpl; otherwise
        // BluetoothServices supplies the scanner.
        if (!BluetoothServices.isBleSupported(context)) {
            return null;
        } else if (DeveloperOptions.isTestBluetoothScannerEnabled(config.getDeveloperOptions())) {
            return new BluetoothScannerImpl(context);
        } else {
            return BluetoothServices.getBluetoothScanner(context);
        }
    }

    //endregion

    //region -- Listener Management --

    public void addListener(final LocationListener listener) {
        listeners.add(listener);
        // Runs on every add, including duplicates; startPositioning returns at once when already
        // started.
        startPositioning(config);
    }

    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
        // Positioning stops only when the last listener leaves.
        if (listeners.isEmpty()) {
            Monitor.add("[  IPS  ]", "Positioning goes to sleep, so boring... zzZzzz");
            stopPositioning();
        }
    }

    //endregion

    //region -- Building Manager Callback --

    private void applyBuilding(Location location) {
        location.setBuildingRef(buildingManager.getBuildingRef());
        // Floor is altitude divided by 3, truncated toward zero: altitude 7.5 gives floor 2 and -4
        // gives -1.
        location.setFloorIndex((int) (location.getAltitude() / 3));
    }

    //endregion

    //region -- Guide Service Callback --

    @Override
    public void onBeaconFence(String[] beaconIds, int rssi) {
        if (beaconIds == null) {
            return;
        }

        // Element 0 is the beacon id and element 1 the event kind. Only "beaconfence" events reach
        // the handler, with the guide option's RSSI offset added: -70 plus an offset of 5 passes
        // -65.
        String beaconId = beaconIds[0];
        String eventKind = beaconIds[1];

        if (eventKind.compareTo("beaconfence") == 0) {
            BeaconFenceHandler beaconFenceHandler = BeaconFenceHandler.getInstance();
            if (beaconFenceHandler != null) {
                beaconFenceHandler.handleBeaconFence(context, beaconId, rssi + guideOptions.getRssi());
            }
        }
    }

    @Override
    public void publishLocation(Location location) {
        // An invalid location is never delivered. Listeners get onBogusLocation only while
        // Bluetooth is on.
        if (!location.isValid()) {
            if (BluetoothServices.isBluetoothOn()) {
                Monitor.add("[BLUEDOT]", "Bogus Indoor Location: " + scanner);
                handler.post(() -> {
                    for (LocationListener listener : listeners) {
                        listener.onBogusLocation();
                    }});
            }
            return;
        }

        applyBuilding(location);

        // Set only for valid fixes, so describe reports the age of the last real fix.
        lastFixTime = System.currentTimeMillis();

        // The listener set is read when the post runs, so a listener removed in between gets
        // nothing.
        handler.post(() -> {
            for (LocationListener listener : listeners) {
                listener.onLocationChanged(location);
            }});
    }

    //endregion

    void destroy() {
        // Shut down before detaching this source from the guide and disposing the guide.
        shutdown();
        LocationHub.getGuide().removeListener(this);
        LocationHub.getGuide().dispose();
    }

    /**
     * Holds the source weakly, so the repeating post does not keep a dropped source alive; once it
     * is collected, the loop stops rescheduling.
     */
    private static class ScanTask implements Runnable {

        private final WeakReference<IpsLocationSource> ref;

        @Override
        public void run() {
            final IpsLocationSource source = ref.get();
            if (source != null) {
                LocationHub.getGuide().requestPositionUpdate();
                source.scheduleCheck();
            }
        }

        private ScanTask(IpsLocationSource lastReceivedListener) {
            this.ref = new WeakReference<>(lastReceivedListener);
        }

    }
}
