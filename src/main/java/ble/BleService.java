/*
 * Scans for BLE resources advertising either of two service UUIDs, reports them to a DeviceApi
 * listener and opens GATT connections to the chosen one. Static entry points build an intent and
 * pass it straight to onStartCommand on the singleton. That method checks permission and Bluetooth
 * state on the main thread and then starts a background scan, a timed scan or a direct connect.
 * The background scan fills devices, and a checker running every 500 ms turns each device's
 * averaged RSSI into found, update or lost calls. A timed scan fills scanResults and offers them
 * to the listener sorted by strength, and the listener's pick goes to connectToMac. Both kinds of
 * scan share scanActive.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import app.logic.OblenexLogic;
import app.prefs.SettingsStore;
import app.push.BleResourceInfo;
import apdu.ApduHandler;

import fi.oblenex.service.OblenexService;
import fi.oblenex.service.common.Util;
import fi.oblenex.service.resource.communication.NFCService;

import resource.ResourceConnectorImpl;
import resource.ResourceConnectorProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import protocol.DeviceApi;

/**
 * Timer tasks are kept in fields so later calls can remove them from mainHandler. scanActive and
 * connecting are the guards that allow one scan and one connection at a time.
 */
public class BleService {

    /** 16-bit service UUID FCF2 expanded with the Bluetooth base UUID */
    public static final String SERVICE_UUID_FCF2 = "0000xxxx-0000-1000-8000-00805F9B34FB".replace("xxxx", "FCF2");

    public static final UUID LEGACY_SERVICE_UUID = UUID.fromString("00465341-0000-0000-1000-000014071969");

    public static final UUID SERVICE_UUID_F001 = UUID.fromString("00006900-0000-4000-F001-465341465341");

    /**
     * Used with SERVICE_UUID_FCF2 as the two service filters in timed scans, and in background
     * scans unless the ble-no-service-uuid-filtering setting is on.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("00006900-0000-4000-4249-545741524453");

    public static final UUID BASE_SERVICE_UUID = UUID.fromString(SERVICE_UUID_FCF2);

    public static UUID SERVICE_UUID_ALT = UUID.fromString("00006900-0000-4000-4249-545741524453");

    public static UUID CHARACTERISTIC_UUID_6901 = UUID.fromString("00006901-0000-4000-4249-545741524453");

    public static UUID CHARACTERISTIC_UUID_6902 = UUID.fromString("00006902-0000-4000-4249-545741524453");

    /**
     * The write tasks put their payload into this characteristic.
     */
    public static UUID CHARACTERISTIC_UUID_6903 = UUID.fromString("00006903-0000-4000-4249-545741524453");

    public static UUID CHARACTERISTIC_UUID_6904 = UUID.fromString("00006904-0000-4000-4249-545741524453");

    /** Bluetooth scan background flag for instantiating bluetooth scan */
    private static boolean backgroundScanActive = false;

    /** Flag for knowing when connection attempt ongoing */
    static boolean connecting = false;

    /** Service instance (singleton) */
    private static BleService instance = null;

    /** Scanner for scanning bluetooth devices */
    private BluetoothLeScanner scanner;

    /** Scan settings for scanner device */
    private ScanSettings scanSettings;

    /** Scan filters for scanner device */
    private List<ScanFilter> scanFilters;

    /** Connection statistics */
    ConnectionStats stats = null;

    /** Context in which the service was launched */
    private Context context = null;

    /** Main thread handler */
    Handler mainHandler = null;

    /** BLE thread handler */
    private Handler bleHandler = null;

    /** Scan period for bluetooth scanning */
    private long scanPeriod = 1000;

    /** Bluetooth adapter for enabling bluetooth, error checking and retrieving data from bluetooth devices */
    BluetoothAdapter bluetoothAdapter = null;

    /** Flag for knowing when bluetooth scan is active */
    private boolean scanActive = false;

    /** Used in OnBluetoothEnabled() for continuing bluetooth scanning when bluetooth is enabled */
    private Intent pendingIntent = null;

    /** flag for knowing if bluetooth was disabled or not */
    boolean bluetoothWasDisabled = false;

    /** Known MAC addresses used for filtering scan results */
    private List<String> knownMacs = null;

    /** Bluetooth scan results, keeps list of found devices */
    private HashMap<String, ScanResult> scanResults = new HashMap<String, ScanResult>();
    /**
     * Set to 0 by initiateScan and incremented each time timed-scan results are handled.
     */
    private int scanRound = 0;

    /** Used for timeout checking when connecting to resources */
    Runnable connectTimeoutTask = null;

    /** Periodic task that reports found, updated and lost resources */
    private Runnable callbackCheckerTask = null;

    Runnable disconnectTask = null;

    /** Task used for reporting error by firing the timer in 2 seconds */
    Runnable errorTask = null;

    /** Clear timer task, cancelled when a scan starts */
    private Runnable clearTimerTask = null;

    /** Scheduled task that stops the background scan */
    private Runnable stopScanTask = null;

    /** Time when stopping of the background scan was scheduled */
    private long lastPauseTime = 0;

    /** Write timeout task */
    Runnable writeTask = null;

    /** Variable for saving the connection information during connection process */
    String connectedAddress = null;

    boolean pendingConnect = false;

    /** DeviceApi for resource callbacks */
    DeviceApi resourceListener = null;
    /**
     * Elapsed time of the latest background scan result, or of the background scan start if
     * nothing has arrived yet; guardTask and getRssiValue both compare against it.
     */
    private long lastScanTime = 0;

    /** Connection process time checker */
    long connectStartTime = 0;

    /** Background scan time checker */
    long backgroundStartTime = 0;

    long restartTime = 0;

    /**
     * Registered only when onStartCommand asks the adapter to turn on; it acts on the final ON and
     * OFF states and only logs the transitional ones.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default, so an intent without the extra matches no case and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Util.log(TAG, "Bluetooth off");
                        onBluetoothDisabled();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Util.log(TAG, "Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Util.log(TAG, "Bluetooth on");
                        onBluetoothEnabled();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Util.log(TAG, "Turning Bluetooth on...");
                        break;
                }
            }
        }
    };
    /**
     * Used only in log lines; doBackgroundScan resets it to 1 and each re-arm below increments it.
     */
    private int guardCount = 0;
    /**
     * Runs 2 s after a background scan starts. If the scan is still marked active but no result
     * has arrived for 1200 ms, it stops the scanner and starts it again with the same filters and
     * settings.
     */
    final Runnable guardTask = new Runnable() {

        public void run() {
            long now = Util.getElapsedRealtime();

            // lastScanTime is set at scan start and on every result, so this holds only after 1200
            // ms with no results.
            if(now - lastScanTime >= 1200 && scanActive) {
                Util.log(TAG, "GUARD("+guardCount+"): Bluetooth scan has not detected resources yet, restarting it just in case...");

                Util.log(TAG, "GUARD("+guardCount+"): Stopping bluetooth scan...");
                scanner.stopScan(backgroundScanCallback);

                Util.log(TAG, "GUARD("+guardCount+"): Restarting bluetooth scan...");
                scanner.startScan(scanFilters, scanSettings, backgroundScanCallback);

                // Below Android M the guard re-arms every 2 s for as long as results stay absent;
                // from M on, the restart is tried only once per scan start.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Util.log(TAG, "GUARD("+guardCount+"): Setting up guard that scan is successfully started, executing in "+2000+"ms...");
                    mainHandler.postDelayed(guardTask, 2000);
                    guardCount++;
                }
                else
                    Util.log(TAG, "GUARD("+guardCount+"): This check is done only this time.");
            }
            else {
                if(scanActive)
                    Util.log(TAG, "GUARD("+guardCount+"): Bluetooth scan is working!");
                else
                    Util.log(TAG, "GUARD("+guardCount+"): Bluetooth scan was stopped!");
            }
        }
    };

    private static final String TAG = "BLEService";

    /**
     * Synchronized so that concurrent first calls create a single instance; the context passed on
     * later calls is ignored.
     */
    public static final synchronized BleService getInstance(Context context) {
        if(instance == null)
            instance = new BleService(context);

        return instance;
    }

    private BleService(Context context) {

        init(context);
    }

    /**
     * Runs once, from the constructor; onStartCommand fetches both handlers again on every
     * request.
     */
    private void init(Context appContext) {
        Util.log(TAG, "--> init()");

        this.context = appContext;

        // This is null on hardware without Bluetooth. onStartCommand checks for null only on the
        // path that enables Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mainHandler = Util.getMainHandler();
        // bleHandler is read only by postOnBleThread.
        bleHandler = Util.getHandler("BLEHandler");
    }

    /**
     * Lets a START that arrives while a stop is pending keep the running scan. It cancels the
     * clear timer and the pending stop, and returns true only when a stop was actually cancelled;
     * initiateBackgroundScan stores the result in backgroundScanActive.
     */
    private boolean continueBackgroundScan() {
        Util.log(TAG, "--> continueBackgroundScan()");

        if (clearTimerTask != null) {
            Util.log(TAG, "Cancelling clear timer...");
            mainHandler.removeCallbacks(clearTimerTask);
            clearTimerTask = null;
        }

        if(stopScanTask != null) {
            Util.log(TAG, "stopscan timer: Cancelling scheduled stopping of bluetoooth scan as it was scheduled less than 10 seconds ago!");
            mainHandler.removeCallbacks(stopScanTask);
            stopScanTask = null;
            return true;
        }
        return false;

    }

    /**
     * Does nothing unless initiateBackgroundScanInternal has already set scanActive. Starts the
     * background scanner, arms guardTask and, 100 ms later, the callback checker, which then
     * repeats every 500 ms while scanActive holds.
     */
    private void doBackgroundScan() {
        if (scanActive) {

            Util.log(TAG, "doBackgroundScan()");

            ScanSettings.Builder b = new ScanSettings.Builder();

            b.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);



            // Aggressive matching and all-matches callbacks need API 23; older devices keep the
            // builder defaults apart from low latency.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                b.setMatchMode(android.bluetooth.le.ScanSettings.MATCH_MODE_AGGRESSIVE);
                b.setCallbackType(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }


            scanSettings = b.build();

            scanner.startScan(scanFilters, scanSettings, backgroundScanCallback);

            guardCount = 1;
            Util.log(TAG, "GUARD("+guardCount+"): Setting up check that scan is successfully started, executing in "+2000+"ms...");
            // Removing first leaves a single pending guard even if an earlier one was still
            // queued.
            mainHandler.removeCallbacks(guardTask);
            mainHandler.postDelayed(guardTask, 2000);

            // Stored in callbackCheckerTask so that stopScanInternal can remove it.
            mainHandler.postDelayed(callbackCheckerTask = new Runnable() {
                                        public void run() {
                                            boolean notify = true;
                                            int state = bluetoothAdapter.getState();

                                            // Adapter off: each device already reported as found
                                            // gets a final updateResource, the map is emptied and
                                            // the scan is stopped. This branch does not repost the
                                            // checker, so the loop ends here.
                                            if(state == BluetoothAdapter.STATE_OFF) {
                                                Util.log(TAG, "Bluetooth was disabled!");

                                                // Iterates over a copy because the map is cleared
                                                // before the loop runs.
                                                Iterator<ScannedDevice> i = new LinkedList<ScannedDevice>(devices.values()).iterator();
                                                devices.clear();

                                                while(i.hasNext()) {
                                                    ScannedDevice d = i.next();

                                                    if(d.found) {

                                                        try {
                                                            resourceListener.updateResource(d.deviceInfo);

                                                        } catch (Throwable t) {
                                                            Util.log(TAG, t.getMessage(), t);
                                                        }
                                                    }
                                                }

                                                if(scanActive || stopScanTask != null) {
                                                    Util.log(TAG, "Cancelling background scan internal...");
                                                    stopScanInternal();
                                                }

                                                // A pending stop means a STOP was already requested,
                                                // so the disabled-Bluetooth error -10 is reported
                                                // only when no stop was pending.
                                                if(stopScanTask != null) {
                                                    Util.log(TAG, "Remove stopscan callback");
                                                    mainHandler.removeCallbacks(stopScanTask);
                                                    stopScanTask = null;
                                                    notify = false;
                                                }

                                                if(notify) {
                                                    Util.log(TAG, "Calling error callback (notifying about bluetooth being disabled");
                                                    connecting = false;
                                                    reportError(resourceListener, -10, null);
                                                }
                                            }
                                            else {
                                                Long now = Util.getElapsedRealtime();

                                                // During a connection every device's lastSeen is set
                                                // to now and fresh readings are shifted to now, so
                                                // no device ages into lost while connecting. For
                                                // example, a newest reading 3 s old moves to now and
                                                // the older readings move by the same 3 s.
                                                if (isConnecting()) {
                                                    Iterator<ScannedDevice> i = devices.values().iterator();

                                                    while (i.hasNext()) {
                                                        ScannedDevice d = i.next();

                                                        d.lastSeen = now;

                                                        if (d.isSampleFresh())
                                                            d.updateSamples(now);
                                                    }
                                                }

                                                // Found and lost reporting pauses while connecting
                                                // and while a stop is pending.
                                                if(!isConnecting() && stopScanTask == null) {
                                                    // Iterates over a copy, since lost devices are
                                                    // removed from the map inside the loop.
                                                    Iterator<ScannedDevice> i = new LinkedList<ScannedDevice>(devices.values()).iterator();

                                                    while(i.hasNext()) {
                                                        ScannedDevice d = i.next();

                                                        long lastSeen = now - d.lastSeen;
                                                        int rssi = d.getRssiValue();

                                                        d.lastChecked = now;

                                                        // -101 from getRssiValue means there is no usable
                                                        // signal. A found device becomes lost: it is removed
                                                        // from devices and updateResource is sent. A device
                                                        // that was never reported stays in the map and
                                                        // nothing is sent.
                                                        if(rssi == -101) {
                                                            if(d.found) {
                                                                d.found = false;

                                                                try {
                                                                    if(isScanLogging())
                                                                        Util.log(TAG, "CALLBACK-CHECKER: onResourceLost "+d.device.getAddress()+" "+rssi);
                                                                    devices.remove(d.device.getAddress());

                                                                    resourceListener.updateResource(d.deviceInfo);
                                                                } catch (Throwable t) {
                                                                    Util.log(TAG, t.getMessage(), t);
                                                                }
                                                            }
                                                        }
                                                        else {
                                                            // An already-found device has its current average
                                                            // sent as priority every round; a newly usable
                                                            // device is flagged found and gets setResourceSlot
                                                            // once.
                                                            if(d.found) {
                                                                try {

                                                                    if(isScanLogging())
                                                                        Util.log(TAG, "CALLBACK-CHECKER: onResourceUpdate "+d.device.getAddress()+" "+rssi);

                                                                    resourceListener.setResourcePriority(d.deviceInfo, rssi);
                                                                } catch (Throwable t) {
                                                                    Util.log(TAG, t.getMessage(), t);
                                                                }
                                                            }
                                                            else {
                                                                try {
                                                                    d.found = true;

                                                                    if(isScanLogging())
                                                                        Util.log(TAG, "CALLBACK-CHECKER: onResourceFound "+d.device.getAddress()+" "+rssi);
                                                                    resourceListener.setResourceSlot(d.deviceInfo, rssi);
                                                                } catch (Throwable t) {
                                                                    Util.log(TAG, t.getMessage(), t);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // Reposts only while the scan is active, so the loop
                                                // ends once scanActive is cleared.
                                                if(scanActive)
                                                    mainHandler.postDelayed(this, 500);
                                            }
                                        }
                                    },
                    100);
        }
    }

    /**
     * Removes the bond first, then calls a method named refresh on the GATT object through
     * reflection. Any exception, including a missing method, is logged and gives false; otherwise
     * the method's Boolean result is returned.
     */
    final boolean refreshDeviceCache(BluetoothGatt gatt) {
        boolean result = false;

        try {

            removeBond(gatt.getDevice());

            Util.log(TAG, gatt.getDevice().getAddress()+" Refreshing device cache...");

            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null)
                result = (Boolean) localMethod.invoke(gatt);
        }
        catch (Exception e) {
            Util.log(TAG, gatt.getDevice().getAddress()+" Refresh device cache failed: "+e.getMessage());
            return false;
        }

        Util.log(TAG, gatt.getDevice().getAddress()+" Refresh device cache completed (return: "+result+")");
        return result;
    }

    /**
     * Final step of a timed scan. An empty result set, or one emptied by the known-MAC filter,
     * leads to resetResource(null). Otherwise the remaining devices go to syncResources ordered
     * strongest first, and the listener's choice is connected on the main thread.
     */
    private void handleBluetoothDevices() {

        Util.log(TAG, "handleBluetoothDevices()");

        scanRound++;

        if (scanResults.size() == 0) {
            try {
                resourceListener.resetResource(null);
            } catch (Throwable t) {
                Util.log(TAG, t.getMessage(), t);
            }
            return;
        }

        // knownMacs comes from the intent, and null or empty means no filtering. Addresses are
        // compared as exact strings, so their case must match.
        if (knownMacs != null && knownMacs.size() > 0) {
            Util.log(TAG, "Filtering with known MACs list...");

            Iterator<ScanResult> i = new LinkedList<ScanResult>(scanResults.values()).iterator();
            scanResults.clear();

            while(i.hasNext()) {
                ScanResult r = i.next();
                BluetoothDevice d = r.getDevice();

                if(knownMacs.contains(d.getAddress())) {
                    Util.log(TAG, "Known MAC, including: "+d.getAddress());
                    scanResults.put(d.getAddress(), r);
                }
                else
                    Util.log(TAG, "Unknown MAC, ignoring: "+d.getAddress());
            }
        }

        if (scanResults.size() > 0) {
            Util.log(TAG, "Found bluetooth devices, calling resource listener for selection");

            List<ScanResult> l = new LinkedList<ScanResult>(scanResults.values());
            sortByRssi(l);

            BleResourceInfo[] resources = new BleResourceInfo[l.size()];

            int i = 0;

            // Each entry takes name, address, RSSI and scan record from the first sighting,
            // because timedScanCallback drops repeats of an address.
            for (ScanResult r : l)
                resources[i++] = new BleResourceInfo(r.getDevice().getName(), r.getDevice().getAddress(), r.getRssi(), r.getScanRecord());

            final DeviceApi.ResourceCallback callback = new DeviceApi.ResourceCallback() {


                // A null choice means the listener picked nothing, and no connection is made.
                public void onResult(BleResourceInfo resource) {
                    if(resource == null)
                        Util.log(TAG, "MAC not selected");
                    else {
                        final String mac = resource.getMacAddress();

                        Util.log(TAG, "Selected MAC: " + mac);

                        // connectToMac works with devices and scanner state, so it is moved to the
                        // main thread; it runs inline when the callback already runs there.
                        runOnMainThread(new Runnable() {

                            public void run() {
                                connectToMac(mac);
                            }
                        });
                    }
                }
            };

            try {
                resourceListener.syncResources(resources, callback);
            } catch (Throwable t) {
                Util.log(TAG, "Throwable from resource listener, select resource failed", t);
            }
        }
        else {
            try {
                resourceListener.resetResource(null);
            } catch (Throwable t) {
                Util.log(TAG, t.getMessage(), t);
            }
        }
    }

    /**
     * Handles START. A stop scheduled more than 10 s ago should already have run, so it is run now
     * and an error report is sent 2 s later. Example: with a pause at t=0 and START at t=12 s, the
     * stop runs, stopScanTask becomes null and a fresh scan starts below.
     */
    private void initiateBackgroundScan() {
        Util.log(TAG, "--> initiateBackgroundScan()");

        if (stopScanTask != null) {//if true, then stopScanTask has been scheduled
            if ( (Util.getElapsedRealtime() - lastPauseTime) > 10000 ) {
                Util.log(TAG, "stopscan timer: Previous bluetooth scan was not stopped in scheduled time, stopping it now!");
                mainHandler.removeCallbacks(stopScanTask);
                stopScanTask.run();
                mainHandler.postDelayed(() -> {
                    OblenexService.Debug.sendErrorReport("BACKGROUND_SCAN_NOT_STOPPED", true);
                }, 2000);
            }
        }

        // If a stop is still pending, the running scan is kept; otherwise a new scan starts. When
        // the new scan is refused because a scan is already active, the previous flag value is
        // kept.
        if(stopScanTask != null)
            backgroundScanActive = continueBackgroundScan();
        else
            backgroundScanActive = initiateBackgroundScanInternal() || backgroundScanActive;
    }

    /**
     * Refuses with -7 if any scan, background or timed, is active. Otherwise it clears pending
     * timers, marks the scan active, takes the scanner, builds the filters, hands over to
     * doBackgroundScan and returns true.
     */
    private boolean initiateBackgroundScanInternal() {
        Util.log(TAG, "--> initiateBackgroundScanInternal()");

        if (scanActive) {
            Util.log(TAG, "One scan already active, not starting another scan");
            reportError(resourceListener, -7, null);
            return false;
        }

        if (clearTimerTask != null) {
            Util.log(TAG, "Cancelling clear timer...");
            mainHandler.removeCallbacks(clearTimerTask);
            clearTimerTask = null;
        }

        if(stopScanTask != null) {
            Util.log(TAG, "stopscan timer: Cancelling scheduled stopping of bluetoooth scan as it was scheduled less than 10 seconds ago!");
            mainHandler.removeCallbacks(stopScanTask);
            stopScanTask = null;
        }

        lastScanTime = Util.getElapsedRealtime();
        scanActive = true;
        backgroundScanActive = true;
        scanner = bluetoothAdapter.getBluetoothLeScanner();

        // Devices still reported as found and not marked by a connect timeout get lastSeen set to
        // the scan start, so the 10 s staleness check in getRssiValue counts from now.
        for(ScannedDevice d : devices.values()) {
            if(d.found && !d.notFound)
                d.lastSeen = lastScanTime;
        }
        // The two service filters are added unless the ble-no-service-uuid-filtering setting is
        // true. A result matching either filter is reported; with null filters every advertiser is
        // reported.
        scanFilters = null;

        if (!SettingsStore.getInstance().getBoolean("ble-no-service-uuid-filtering"))
        {
            // Set filters
            scanFilters = new ArrayList<ScanFilter>();

            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_UUID.toString())).build();
            scanFilters.add(filter);

            filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_UUID_FCF2)).build();
            scanFilters.add(filter);
        }

        doBackgroundScan();

        return true;
    }

    /**
     * One reading, stamped with elapsed realtime when it is created.
     */
    private static class RssiSample {

        long timestamp;
        /**
         * A long field; RssiMovingAverage stores readings here with a +120 offset.
         */
        long rssi;

        private RssiSample(int rssi) {
            this.timestamp = Util.getElapsedRealtime();
            this.rssi = rssi;
        }
    }

    /**
     * Weighted average of at most maxSamples readings within windowMs, kept newest first. Each
     * reading is weighted by the time it has left in the window and again by an age factor, so
     * newer readings dominate.
     */
    private static class RssiMovingAverage {

        private List<RssiSample> samples = new LinkedList<RssiSample>();
        /**
         * Holds the raw newest reading; only its timestamp is read, to tell whether any reading is
         * still inside the window.
         */
        private RssiSample latestSample = null;
        private int maxSamples = 0;
        private long windowMs = 0;

        /**
         * @param windowMs Window length in milliseconds
         */
        private RssiMovingAverage(int maxSamples, long windowMs) {
            this.maxSamples = maxSamples;
            this.windowMs = windowMs;
        }

        /**
         * Readings are stored as rssi+120, so -120..0 becomes 0..120 and the weighted sum stays
         * nonnegative. With maxSamples 4, the fifth insert removes index 4, which is the oldest.
         */
        synchronized void addRssi(int rssi) {
            this.latestSample = new RssiSample(rssi);
            this.samples.add(0, new RssiSample(rssi+120));

            if(samples.size() > maxSamples)
                samples.remove(maxSamples);
        }

        /**
         * @return Weighted average RSSI (-100-0), or -101 if there are no recent samples
         */
        int averageRssi() {
            int rssi = -101;

            synchronized(this) {
                if(samples.size() == 0)
                    return rssi;

                long now = Util.getElapsedRealtime();

                // latestSample is the newest reading, so if it is older than windowMs, all
                // readings are, and the result is -101.
                if(now - latestSample.timestamp > windowMs)
                    return rssi;

                // Example with a 10000 ms window: -60 at age 0 (stored as 60) adds 1*10000*60 to
                // sum and 10000 to count; -80 at age 6000 (stored as 40) adds 0.444*4000*40, about
                // 71111, and 4000. Then 671111/14000 is about 47.9, cast to 47, minus 120 gives
                // -73. The age factor lowers only the numerator.
                float sum = 0.0f, count = 0.0f;

                for(RssiSample rssiSample : samples) {
                    long weight = sampleWeight(now - rssiSample.timestamp);
                    float timeWeight = ageWeight(now - rssiSample.timestamp);

                    sum += (timeWeight * weight * (rssiSample.rssi));
                    count += weight;
                }

                rssi = (int)(sum / count) - 120;
            }

            // Clamped at -100, so -101 only ever means there is no recent reading.
            if(rssi < -100)
                rssi = -100;

            return rssi;
        }

        synchronized void clearSamples() {
            samples.clear();
        }

        @Override
        public String toString() {
            // Copies the list before iterating. Each entry shows the stored offset value and the
            // milliseconds left before it leaves the window.
            List<RssiSample> samples = new LinkedList<RssiSample>(this.samples);
            long now = Util.getElapsedRealtime();

            StringBuffer buf = new StringBuffer();
            buf.append("MovingAverage(N="+samples.size()+"): ");

            Iterator<RssiSample> i = samples.iterator();

            if(i.hasNext()) {
                RssiSample sample = i.next();

                buf.append("("+sample.rssi+","+(windowMs - (now - sample.timestamp))+")");
            }

            while(i.hasNext()) {
                RssiSample sample = i.next();

                buf.append(", ("+sample.rssi+","+(windowMs - (now - sample.timestamp))+")");
            }

            return buf.toString();
        }

        /**
         * samples.get(0) is the newest reading, because addRssi inserts at the front.
         */
        private boolean hasFreshSamples() {
            if (samples.size() == 0)
                return false;

            long now = Util.getElapsedRealtime();

            return (now - samples.get(0).timestamp <= windowMs);
        }

        /**
         * Linear recency weight, for example 8000 for a 2000 ms old reading in a 10000 ms window,
         * and 0 once the reading is outside the window.
         */
        private long sampleWeight(long sampleAge) {
            if (sampleAge > windowMs)
                return 0;

            return windowMs - sampleAge;
        }

        /**
         * Full weight for the first second, then a linear fall to 0 at windowMs; with a 10000 ms
         * window, age 5500 gives 1 - 4500/9000 = 0.5.
         */
        private float ageWeight(float sampleAge) {
            if (sampleAge <= 1000)
                return 1;

            if (sampleAge > windowMs)
                return 0;

            if (sampleAge > 1000)
                return 1f - (sampleAge - 1000) / (float) (windowMs - 1000);

            return 0;
        }

        /**
         * @param now New timestamp for the last sample
         * @return Difference between original and the new timestamp
         */
        private synchronized long shiftTimestamps(long now) {
            // Moves the newest reading to now and every other reading by the same amount, keeping
            // their spacing. Example: readings at 5000 and 3000 with now at 8000 give diff 3000
            // and new stamps 8000 and 6000.
            Iterator<RssiSample> i = samples.iterator();
            long diff = 0;

            if (i.hasNext()) {
                RssiSample sample = i.next();

                diff = now - sample.timestamp;
                sample.timestamp = now;
            }

            while (i.hasNext()) {
                RssiSample sample = i.next();

                sample.timestamp += diff;
            }

            // latestSample is a separate object from samples.get(0), so it is shifted too;
            // otherwise averageRssi's window check would still see the old time.
            if (latestSample != null)
                latestSample.timestamp += diff;

            return diff;
        }
    }

    /**
     * Collects per-connection timings in milliseconds: a count, sums for the averages, and a
     * minimum and maximum for each phase.
     */
    public static class ConnectionStats {

        long count = 0;
        long sumConnecting = 0, sumDiscovery = 0, sumComm = 0;
        /**
         * Minimums start at 100000 ms, so the first sample below that replaces them.
         */
        long minConnecting = 100000, maxConnecting = 0;
        long minDiscovery = 100000, maxDiscovery = 0;
        long minComm = 100000, maxComm = 0;

        /**
         * @param connecting Connecting time in milliseconds
         * @param discovery Discovery time in milliseconds
         * @param comm Communication time in milliseconds
         */
        public void addSample(long connecting, long discovery, long comm) {
            ++count;

            sumConnecting += connecting;
            sumDiscovery += discovery;
            sumComm += comm;

            if(minConnecting > connecting)
                minConnecting = connecting;

            if(maxConnecting < connecting)
                maxConnecting = connecting;

            if(minDiscovery > discovery)
                minDiscovery = discovery;

            if(maxDiscovery < discovery)
                maxDiscovery = discovery;

            if(minComm > comm)
                minComm = comm;

            if(maxComm < comm)
                maxComm = comm;
        }

        @Override
        public String toString() {
            StringBuffer s = new StringBuffer();

            s.append("Statistics (N="+count+"):\n");
            // Averages use integer division, so they are truncated to whole milliseconds.
            s.append("- connecting:    min="+minConnecting+"ms, max="+maxConnecting+"ms, ave="+((sumConnecting/count))+"ms\n");
            s.append("- discovery:     min="+minDiscovery+"ms, max="+maxDiscovery+"ms, ave="+((sumDiscovery/count))+"ms\n");
            s.append("- communication: min="+minComm+"ms, max="+maxComm+"ms, ave="+((sumComm/count))+"ms\n");

            return s.toString();
        }
    }

    /**
     * Cleared at once by cancelBackgroundScan, although after STOP the scan itself runs on for up
     * to 10 s; also cleared by stopScanInternal.
     */
    public static final boolean isBackgroundScanActive() {
        return backgroundScanActive;
    }

    /**
     * Set by connectToDevice; cleared by the connect timeout, by closeGatt and by the
     * disabled-Bluetooth error reports.
     */
    public static boolean isConnecting() {
        return connecting;
    }

    /**
     * Only unregisters the receiver; the callback checker does the scan cleanup when the adapter
     * is off.
     */
    private void onBluetoothDisabled() {

        Util.log(TAG, "Bluetooth disabled");

        context.unregisterReceiver(stateReceiver);
    }

    /**
     * Resumes only when this service itself started the enabling. After 100 ms the stored intent
     * is handled again by onStartCommand, so the original request is carried out.
     */
    private void onBluetoothEnabled() {

        Util.log(TAG, "Bluetooth enabled");

        if (bluetoothWasDisabled) {
            this.mainHandler.postDelayed(new Runnable() {

                public void run() {
                    onStartCommand(pendingIntent);
                }
            },
                    100);
        }
    }

    /**
     * State of one background-scan device, keyed in devices by MAC. found records whether the
     * listener has been told the device is present; notFound is set after a connect timeout.
     */
    static class ScannedDevice {

        BluetoothDevice device;
        long lastSeen, lastChecked;
        boolean found;
        boolean notFound;
        public BleResourceInfo deviceInfo;
        private RssiMovingAverage samples;

        private ScannedDevice() {
            this.device = null;
            this.lastSeen = 0;
            this.lastChecked = 0;
            this.found = false;
            this.notFound = false;
            this.deviceInfo = null;
            // Keeps 4 readings over a 10 s window.
            this.samples = new RssiMovingAverage(4, 10000);
        }

        public void addRssi(int rssi) {
            this.samples.addRssi(rssi);
        }

        /**
         * Returns -101 when the device was never seen or was last seen over 10 s ago. It also
         * returns -101 when the scan started or produced a result within the last second but this
         * device has not been seen for over 5 s. Example: another device reported 200 ms ago and
         * this one 6 s ago gives -101, even though its readings are still inside the window.
         */
        public int getRssiValue() {
            int rssi = -101;
            long now;

            if (lastSeen == 0)
                return rssi;

            if ((now = Util.getElapsedRealtime()) - lastSeen > 10000)
                return rssi;

            rssi = samples.averageRssi();

            if ((now - instance.lastScanTime < 1000) && (now - lastSeen > 5000))
                return -101;

            return rssi;
        }

        /**
         * Clearing the readings makes averageRssi return -101, so unless new readings arrive
         * first, the next checker round reports a found device as lost.
         */
        public void markNotFound() {
            this.notFound = true;
            resetSamples();
        }

        public void resetSamples() {
            this.samples.clearSamples();
        }

        public boolean isSampleFresh() {
            return samples.hasFreshSamples();
        }

        public void updateSamples(long now) {
            samples.shiftTimestamps(now);
        }
    }

    /**
     * Background scan cache keyed by MAC; connectToMac also reads it to reuse a BluetoothDevice.
     */
    HashMap<String, ScannedDevice> devices = new HashMap<String, ScannedDevice>();

    private final ScanCallback backgroundScanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Util.log(TAG, "--> onBatchScanResults()");

            // Batch results go through the same path as single results.
            for (ScanResult result : results) {
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Util.log(TAG, "--> onScanFailed()");

            Util.log(TAG, "Bluetooth Scan Failed, Error Code: " + errorCode);

            // The scan is stopped before the error is reported; the error code depends on whether
            // Bluetooth is still enabled.
            stopScanInternal();

            runOnMainThread(new Runnable() {

                public void run() {
                    if(Util.isBluetoothEnabled())
                        reportError(resourceListener, -3, null);
                    else {
                        connecting = false;
                        reportError(resourceListener, -10, null);
                    }
                }
            });
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Callbacks that arrive after stopScanInternal are ignored.
            if (!scanActive)
                return;

            // Any result refreshes lastScanTime, which the guard and getRssiValue read.
            lastScanTime = Util.getElapsedRealtime();

            BluetoothDevice device = result.getDevice();
            Long now = Util.getElapsedRealtime();
            ScannedDevice sd = devices.get(device.getAddress());

            // On first sighting, deviceInfo is built from this result and keeps its name and
            // initial RSSI; later results only replace the scan record and add readings.
            if(sd == null) {
                sd = new ScannedDevice();

                sd.deviceInfo = new BleResourceInfo(device.getName(), device.getAddress(), result.getRssi(), result.getScanRecord());
                devices.put(sd.deviceInfo.getMacAddress(), sd);
            }

            sd.device = result.getDevice();
            // Used only for the log line; on first sighting lastSeen is 0, so this shows the full
            // elapsed realtime.
            Long lastSeen = now - sd.lastSeen;

            if(isScanLogging())
                Util.log(TAG, "FOUND: "+device.getAddress()+" "+device.getName()+" "+result.getRssi()+" "+lastSeen+"ms");

            sd.lastSeen = now;
            sd.addRssi(result.getRssi());
            sd.deviceInfo.setScanRecord(result.getScanRecord());

        }
    };

    /**
     * Collects the first result for each address into scanResults during a timed scan.
     */
    private final ScanCallback timedScanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Util.log(TAG, "--> onBatchScanResults()");

            // Batched results are only logged, not stored.
            for (ScanResult result : results) {
                Util.log(TAG, "ScanResult - Results: " + result.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Util.log(TAG, "--> onScanFailed()");

            Util.log(TAG, "Scan Failed, Error Code: " + errorCode);

            runOnMainThread(new Runnable() {

                public void run() {
                    reportError(resourceListener, -3, null);
                }
            });
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Repeats of an address are dropped, so the RSSI stays that of the first sighting.
            if(scanResults.containsKey(result.getDevice().getAddress()))
                return;

            Util.log(TAG, result.getDevice().getAddress()+" Found BLE device");
            Util.log(TAG, result.getDevice().getAddress()+" Friendly name: "+result.getDevice().getName());

            BluetoothDevice d = result.getDevice();

            if(!scanResults.containsKey(d.getAddress()))
                scanResults.put(d.getAddress(), result);
        }
    };

    /**
     * reportErrorWithGatt and onResourceDisconnected skip the session while this is null.
     */
    GattSession gattSession = null;
    /**
     * A single callback object serves every connectGatt call.
     */
    private final BluetoothGattCallback gattCallback = new Callback(this);

    /**
     * Handles STOP: the flag clears at once, while the scanner stops 10 s later through
     * pauseBackgroundScan.
     */
    private void cancelBackgroundScan() {
        Util.log(TAG, "--> cancelBackgroundScan()");

        backgroundScanActive = false;

        pauseBackgroundScan();
    }

    void closeGatt(BluetoothGatt gatt) {
        //Scheduled to close GATT at 200ms, so do it.

        Util.log(TAG, "GATT: close()");

        // Clears connecting, refreshes the device cache and removes the bond, then closes the
        // GATT.
        BleService.connecting = false;
        refreshDeviceCache(gatt);
        gatt.close();
    }

    /**
     * Disconnects without scheduling a close, so the GATT object stays open.
     */
    private void disconnectGattForRetry(BluetoothGatt gatt) {
        disconnectGatt(gatt, false);
    }

    /**
     * Entry point for every request. The handlers are refreshed, then all work runs on the main
     * thread. The intent is kept in pendingIntent for replay after Bluetooth turns on. The extras
     * choose the action: BACKGROUND_SCAN is checked before MAC_ADDRESS, and a timed scan is the
     * default.
     */
    public void onStartCommand(Intent intent) {

        this.mainHandler = Util.getMainHandler();
        this.bleHandler = Util.getHandler("BLEHandler");

        runOnMainThread(new Runnable() {

            public void run() {
                Util.log(TAG, "--> onStartCommand()");

                pendingIntent = intent;

                // This local listener receives the error reports below; within this request the
                // field is replaced only when a scan or connect is dispatched.
                DeviceApi resourceListener = ((ResourceConnectorImpl)ResourceConnectorProvider.getInstance()).getProtocol();

                String mac = intent.getStringExtra("MAC_ADDRESS");

                // A missing location permission is reported with -1, but processing continues.
                if(Util.hasFineLocationPermission() == false) {
                    Util.log(TAG, "Application does not have any location permissions!");
                    reportError(resourceListener, -1, mac);
                }

                if(Util.isBluetoothEnabled() == false) {
                    Util.log(TAG, "Bluetooth not enabled!");

                    // Reports -2 when there is no adapter or when the ble-onoff setting is off.
                    // Otherwise the receiver is registered before enable(), so it is already
                    // listening when the state changes.
                    if (bluetoothAdapter == null || SettingsStore.getInstance().getBoolean("ble-onoff") == false)
                        reportError(resourceListener, -2, mac);
                    else {
                        bluetoothWasDisabled = true;

                        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                        context.registerReceiver(stateReceiver, filter);

                        bluetoothAdapter.enable();
                    }
                }
                else if(intent.hasExtra("BACKGROUND_SCAN")) {
                    BleService.this.resourceListener = resourceListener;

                    // A value other than the three below matches no case, and nothing happens.
                    switch (intent.getStringExtra("BACKGROUND_SCAN")) {
                        case "START":
                            initiateBackgroundScan();
                            break;

                        case "STOP":
                            cancelBackgroundScan();
                            break;

                        case "FORCE_STOP":
                            stopScanInternal();
                            break;
                    }
                }
                else if (intent.hasExtra("MAC_ADDRESS")) {
                    // Malformed addresses are rejected with -11 before they reach connectToMac.
                    if (!Util.isCanonicalMacAddress(mac)) {
                        Util.log(TAG, "Bad MAC: " + mac);
                        reportError(resourceListener, -11, mac);
                        return;
                    }

                    BleService.this.resourceListener = resourceListener;
                    connectToMac(mac);
                }
                else {
                    BleService.this.resourceListener = resourceListener;
                    initiateScan(intent);
                }
            }
        });

    }

    /**
     * Persists a per-MAC flag in settings under ble.mtu23. plus the MAC; isMtu23Enabled reads the
     * same key.
     */
    static void enableMtu23(String mac) {
        setMtu23Flag(mac, true);
    }

    /**
     * The setting is read on every call, so a change takes effect at once.
     */
    private boolean isScanLogging() {
        return SettingsStore.getInstance().getBoolean("log.bluetooth.scanning");
    }

    static boolean isMtu23Enabled(String mac) {
        return SettingsStore.getInstance().getBoolean("ble.mtu23." + mac);
    }

    /**
     * Prefers the BluetoothDevice cached by the background scan, and asks the adapter otherwise. A
     * connection in progress or an active NFC session is refused with -6; otherwise the start time
     * is recorded and a connection with a timeout is opened. Without a device, resetResource is
     * sent for the MAC.
     */
    public void connectToMac(String mac) {
        Util.log(TAG, mac + " connect request (with mac address)");
        ScannedDevice sd = devices.get(mac);
        BluetoothDevice bd = null;

        if (sd != null) {
            Util.log(TAG, mac + " found BluetoothDevice from background scan cache");
            bd = sd.device;
        } else {
            Util.log(TAG, mac + " getting BluetoothDevice from BluetoothAdapter");
            bd = bluetoothAdapter.getRemoteDevice(mac);
        }

        if (bd != null) {
            if (isConnecting() || NFCService.isActive()) {
                Util.log(TAG, bd.getAddress() + " Resource connection is already active, ignoring connection request");
                reportError(resourceListener, -6, mac);
            } else {
                connectStartTime = Util.getElapsedRealtime();
                connectToDevice(bd, true);
            }
        } else {
            try {
                resourceListener.resetResource(new BleResourceInfo(null, mac));
            } catch (Throwable t) {
                Util.log(TAG, t.getMessage(), t);
            }
        }

    }

    /**
     * Always uses the filters built by initiateScan.
     */
    private void startScanning(boolean start) {
        scan(start, true);
    }

    /**
     * With start true, begins a timed scan of scanPeriod ms that ends in handleBluetoothDevices.
     * A pending background stop is cancelled and the background scan is stopped at once to make
     * room. Any other active scan causes a refusal with -7. With start false, the timed scan ends
     * early and its results are handled.
     */
    private void scan(boolean start, boolean useFilters) {

        Util.log(TAG, "--> scan()");

        if (start) {
            // A pending background stop means the background scan is still running; it is stopped
            // at once, which also clears devices, so the timed scan can take the scanner.
            if(stopScanTask != null) {
                Util.log(TAG, "stopscan timer: Cancelling scheduled stopping of bluetoooth scan as it was scheduled less than 10 seconds ago!");
                mainHandler.removeCallbacks(stopScanTask);
                stopScanTask = null;
                stopScanInternal();
            }
            else if (scanActive) {
                Util.log(TAG, "One scan already active, not starting another scan");
                reportError(resourceListener, -7, null);
                return;
            }

            // scanResults is emptied so a round never includes results from an earlier round.
            scanActive = true;
            scanResults.clear();

            Util.log(TAG, "Starting scan for " + scanPeriod + "ms...");

            // The timed end is posted before the scan starts; if a forced stop has already cleared
            // scanActive, it returns without handling the results a second time.
            mainHandler.postDelayed(new Runnable() {

                public void run() {

                    Util.log(TAG, "Stopping scan (timed)...");

                    if(!scanActive) {
                        Util.log(TAG, "No scan active!");
                        return;
                    }

                    scanActive = false;

                    try {
                        scanner.stopScan(timedScanCallback);
                    } catch (Exception e) {

                    }

                    Util.log(TAG, "Found " + scanResults.size() + " devices");

                    handleBluetoothDevices();
                }
            },
                    scanPeriod);

            // scanner and scanSettings come from initiateScan, which must run first.
            if(useFilters)
                scanner.startScan(scanFilters, scanSettings, timedScanCallback);
            else
                scanner.startScan(null, scanSettings, timedScanCallback);
        }
        else {
            Util.log(TAG, "Stopping scan (forced)...");

            if (!scanActive) {
                Util.log(TAG, "No scan active!");
                return;
            }

            scanActive = false;

            try {
                scanner.stopScan(timedScanCallback);
            } catch (Exception e) {

            }

            // Results are handled on the main thread, as in the timed end.
            runOnMainThread(new Runnable() {

                public void run() {
                    handleBluetoothDevices();
                }
            });
        }
    }

    private void setResourceListener(DeviceApi resourceListener) {
        this.resourceListener = resourceListener;
    }

    /**
     * Stops the background scan at once: clears both flags, removes the checker and empties
     * devices, so later found and lost reporting starts from nothing. Exceptions from stopScan are
     * ignored.
     */
    private void stopScanInternal() {

        Util.log(TAG, "--> cancelBackgroundScan()");

        if (!scanActive) {
            Util.log(TAG, "No scan active!");
            return;
        }

        scanActive = false;
        backgroundScanActive = false;

        mainHandler.removeCallbacks(callbackCheckerTask);
        devices.clear();

        try {
            scanner.stopScan(backgroundScanCallback);
        } catch (Exception e) {

        }
    }

    /**
     * Puts off the stop by 10 s, so a START within that time keeps the running scan (see
     * continueBackgroundScan). Each call replaces any earlier pending stop. lastPauseTime lets
     * initiateBackgroundScan detect a stop that did not run.
     */
    private void pauseBackgroundScan() {

        Util.log(TAG, "--> pauseBackgroundScan()");

        // With no scan active, no stop is scheduled.
        if(!scanActive) {
            Util.log(TAG, "No scan active!");
            return;
        }

        if(stopScanTask != null) {
            Util.log(TAG, "stopscan timer: Cancelling bluetooth scan stopping!");
            mainHandler.removeCallbacks(stopScanTask);
            stopScanTask = null;
        }

        Util.log(TAG, "stopscan timer: Scheduling bluetooth scan to stop in 10 seconds!");
        lastPauseTime = Util.getElapsedRealtime();
        mainHandler.postDelayed(stopScanTask = new Runnable() {

            public void run() {
                Util.log(TAG, "stopscan timer: Stopping bluetooth scan now!");
                stopScanInternal();
                stopScanTask = null;
            }

        }, 10000);
    }

    /**
     * The intent only carries parameters. It is passed straight to onStartCommand and is never
     * sent to the system.
     */
    static public final void startBackgroundScan() {

        Util.log(TAG, "--> startBackgroundScan()");

        Context context = Util.getContext();
        Intent intent = new Intent(context, BleService.class);
        intent.putExtra("BACKGROUND_SCAN", "START");

        BleService.getInstance(context).onStartCommand(intent);
    }

    /**
     * A period of 0 adds no SCAN_PERIOD extra, so initiateScan falls back to 2500 ms.
     */
    public static final void startDefaultScan() {
        startScanWithPeriod(0, null);
    }

    /**
     * Always sends STOP, so the scan runs on for 10 s before stopping.
     */
    public static final void stopBackgroundScanDefault() {
        stopBackgroundScan(false);
    }

    /**
     * Sorts by descending RSSI: for -50 and -70 the compare gives -70-(-50) = -20, so -50 comes
     * first.
     */
    static private final void sortByRssi(List<ScanResult> results) {
        Collections.sort(results, new Comparator<ScanResult>() {

            @Override
            public int compare(ScanResult lhs, ScanResult rhs) {
                return rhs.getRssi() - lhs.getRssi();
            }
        });
    }

    public static final void setListener(DeviceApi resourceListener) {
        getInstance(Util.getContext()).setResourceListener(resourceListener);
    }

    static private void setMtu23Flag(String mac, boolean flag) {
        SettingsStore.getInstance().setBoolean("ble.mtu23." + mac, flag);
    }

    /**
     * Calls removeBond on the device through reflection; a failure is logged and otherwise
     * ignored.
     */
    private void removeBond(BluetoothDevice device) {
        try {
            Util.log(TAG, device.getAddress()+" Attempting remove pairing (just in case)...");
            device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
            Util.log(TAG, device.getAddress()+" Pairing removed!");
        } catch (Exception e) {
            Util.log(TAG, device.getAddress()+" Remove pairing failed! ("+e.getMessage()+")");
        }
    }

    /**
     * Runs inline when already on the main looper and posts otherwise, so callers cannot count on
     * the work being done before they return.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    /**
     * Same pattern as runOnMainThread, using the BLE handler's looper.
     */
    private void postOnBleThread(Runnable runnable) {
        if (Looper.myLooper() == bleHandler.getLooper())
            runnable.run();
        else
            bleHandler.post(runnable);
    }

    private void postDelayedTask(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    public static final void startScanForMacs(ArrayList<String> knownMacs) {
        startScanWithPeriod(0, knownMacs);
    }

    /**
     * KNOWN_MACS_LIST limits which results handleBluetoothDevices keeps, and SCAN_PERIOD is added
     * only when it is positive.
     */
    public static final void startScanWithPeriod(long scanPeriod, ArrayList<String> knownMacs) {

        Util.log(TAG, "--> startScan()");

        Context context = Util.getContext();
        Intent intent = new Intent(context, BleService.class);

        if(knownMacs != null)
            intent.putExtra("KNOWN_MACS_LIST", knownMacs);

        if(scanPeriod > 0)
            intent.putExtra("SCAN_PERIOD", scanPeriod);

        BleService.getInstance(context).onStartCommand(intent);
    }

    /**
     * Prepares a timed scan with the same settings and both service filters as the background
     * scan, and is always filtered. It resets scanRound, reads the known MAC list (null if absent)
     * and the period (default 2500 ms), then starts the scan.
     */
    private void initiateScan(Intent intent) {

        Util.log(TAG, "--> initiateScan()");

        if(clearTimerTask != null) {
            Util.log(TAG, "Canceling clear timer");
            mainHandler.removeCallbacks(clearTimerTask);
            clearTimerTask = null;
        }

        connectStartTime = Util.getElapsedRealtime();
        scanner = bluetoothAdapter.getBluetoothLeScanner();

        ScanSettings.Builder b = new ScanSettings.Builder();

        b.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            b.setMatchMode(android.bluetooth.le.ScanSettings.MATCH_MODE_AGGRESSIVE);
            b.setCallbackType(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }

        scanSettings = b.build();

        /* Set filters */
        scanFilters = new ArrayList<ScanFilter>();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_UUID.toString())).build();
        scanFilters.add(filter);
        filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_UUID_FCF2)).build();
        scanFilters.add(filter);

        scanRound = 0;
        knownMacs = intent.getStringArrayListExtra("KNOWN_MACS_LIST");
        scanPeriod = intent.getLongExtra("SCAN_PERIOD", 2500);
        startScanning(true);
    }

    /**
     * Goes through onStartCommand, so the MAC is validated there.
     */
    public static final void connect(String mac) {

        Util.log(TAG, "--> connect()");

        Context context = Util.getContext();
        Intent intent = new Intent(context, BleService.class);
        intent.putExtra("MAC_ADDRESS", mac);

        BleService.getInstance(context).onStartCommand(intent);
    }

    /**
     * FORCE_STOP needs both force and the ble-bgscan-use-force-stop setting; in any other case
     * STOP is sent.
     */
    public static final void stopBackgroundScan(boolean force) {

        Util.log(TAG, "--> stopBackgroundScan()");

        Context context = Util.getContext();
        final SettingsStore settings = SettingsStore.getInstance(context);

        Intent intent = new Intent(context, BleService.class);

        if (force && settings.getBoolean("ble-bgscan-use-force-stop"))
            intent.putExtra("BACKGROUND_SCAN", "FORCE_STOP");
        else {
            intent.putExtra("BACKGROUND_SCAN", "STOP");
        }

        BleService.getInstance(context).onStartCommand(intent);

    }

    /**
     * Opens a GATT connection with autoConnect false. Returns null, without reporting anything, if
     * a connection is already in progress. The timeout, disconnect and error task references are
     * dropped, not cancelled.
     */
    private BluetoothGatt connectToDevice(BluetoothDevice device, boolean trackTimeout) {

        Util.log(TAG, "--> connectToDevice()");

        Util.log(TAG, device.getAddress() + " connect request");

        // Returns null without reporting an error.
        if (isConnecting()) {
            Util.log(TAG, device.getAddress() + " Resource connection is already active, ignoring connection request");
            return null;
        }

        connectTimeoutTask = null;
        disconnectTask = null;
        errorTask = null;

        // connectedAddress is cleared when a different device is being connected, except in
        // offline mode.
        if(connectedAddress != null && !connectedAddress.equals(device.getAddress()) && (OblenexLogic.getOfflineMode()) == false)
            connectedAddress = null;

        pendingConnect = false;

        Util.log(TAG, device.getAddress()+" cancelling discovery...");

        bluetoothAdapter.cancelDiscovery();

        BluetoothGatt gatt;

        // autoConnect is false in every branch; O and later also set LE transport and the 1M PHY,
        // and M and later set LE transport only.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Util.log(TAG, device.getAddress()+" gattConnect() with Android O");
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        }
        else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Util.log(TAG, device.getAddress()+" gattConnect() with Android M");
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        else {
            Util.log(TAG, device.getAddress()+" gattConnect() with pre Android M");
            gatt = device.connectGatt(context, false, gattCallback);
        }

        final BluetoothGatt connectedGatt = gatt;

        // The device is removed from the listener's list on the main thread as soon as connecting
        // begins.
        Util.getMainHandler().post(() -> {
            try {
                resourceListener.removeResource(new BleResourceInfo(connectedGatt.getDevice().getName(), connectedGatt.getDevice().getAddress()));
            }
            catch(Throwable t) {
                Util.log(TAG, t.getMessage(), t);
            }
        });

        Util.log(TAG, device.getAddress() + " connecting...");
        connecting = true;

        if (trackTimeout) {

            final SettingsStore settings = SettingsStore.getInstance();
            boolean longTimeout = settings.getBoolean("ble-gatt-timeout-long");
            // The timeout is 20 s by default and 60 s with the ble-gatt-timeout-long setting.
            long timeoutTime = longTimeout ? 60000 : 20000;

            mainHandler.postDelayed(connectTimeoutTask = new Runnable() {

                public void run() {
                    String mac = connectedGatt.getDevice().getAddress();
                    // Disconnects and schedules a close 200 ms later; closeGatt also clears
                    // connecting.
                    disconnectGatt(connectedGatt,true);

                    // Mark resource as not found if scanned: error checking for failed connections
                    HashMap<String, ScannedDevice> devicesFound = devices;

                    if (devicesFound != null) {
                        ScannedDevice scannedDevice = devicesFound.get(mac);

                        if (scannedDevice != null) {
                            Util.log(TAG, "Marking resource not found");
                            // Clearing its readings makes the checker report the device as lost.
                            scannedDevice.markNotFound();
                        }
                    }

                    connecting = false;

                    try {
                        resourceListener.resetResource(new BleResourceInfo(connectedGatt.getDevice().getName(), connectedGatt.getDevice().getAddress()));
                    } catch(Throwable t) {
                        Util.log(TAG, t.getMessage(), t);
                    }
                }
            }, timeoutTime);
        }

        return gatt;
    }

    /**
     * Passes no GATT, so the status goes out at once with only the MAC.
     */
    final void reportError(DeviceApi listener, int error, String mac) {
        reportErrorWithGatt(listener, error, mac, null);
    }

    final void reportErrorWithGatt(DeviceApi listener, int error, String mac, BluetoothGatt gatt) {
        // The session's transport is marked as having sent an error before any report goes out.
        if(gattSession != null)
            gattSession.setTransportActive(true);

        if (gatt == null) {
            try {
                listener.setResourceStatus(error, new BleResourceInfo(null, mac));
            }
            catch(Throwable t) {
                Util.log(TAG, t.getMessage(), t);
            }
        }
        else {
            // With a GATT, it is disconnected without a close, and the status is sent 2 s later
            // from errorTask with the device's name and address.
            disconnectGattForRetry(gatt);

            postDelayedTask(errorTask = new Runnable() {
                                public void run() {
                                    try {
                                        listener.setResourceStatus(error, new BleResourceInfo(gatt.getDevice().getName(), gatt.getDevice().getAddress()));
                                    }
                                    catch(Throwable t) {
                                        Util.log(TAG, t.getMessage(), t);
                                    }
                                }
                            },
                    2000);

        }
    }

    /**
     * Forwards the disconnect to the session's transport on the main thread; exceptions from it
     * are logged.
     */
    void onResourceDisconnected(DeviceApi listener, BluetoothGatt gatt) {
        Util.log(TAG, gatt.getDevice().getAddress()+" onResourceDisconnected");

        runOnMainThread(new Runnable() {
            public void run() {
                try {

                    if (gattSession != null)
                        gattSession.disconnectTransport();

                }
                catch(Throwable t) {
                    Util.log(TAG, t.getMessage(), t);
                }
            }
        });
    }

    /**
     * With true, it disconnects and calls closeGatt 200 ms later; with false, it only disconnects.
     */
    private void disconnectGatt(BluetoothGatt gatt, boolean useCloseTimeout) {

        // On timeout the GATT is also closed after 200 ms
        if(useCloseTimeout) {
            Util.log(TAG, "Connection timeout");

            Util.log(TAG, "GATT: disconnect()");

            gatt.disconnect();
            mainHandler.postDelayed(() -> {closeGatt(gatt);}, 200);
        }
        else {
            Util.log(TAG, "GATT: disconnect()");

            gatt.disconnect();
        }
    }

    /**
     * Holds the GATT service, its own copy of the payload and an ApduHandler for the resource,
     * whose MTU is set from mtuSize at creation.
     */
    static class GattSession {

        private BluetoothGattService service = null;
        private byte payload[] = null;
        public int retryCount = 0;
        private ApduHandler transport = null;

        GattSession(BluetoothGattService service, byte[] payload, BleResourceInfo resourceInfo, int mtuSize) {
            this.service = service;
            this.transport = new ApduHandler(resourceInfo);
            this.transport.setMtu(mtuSize);
            this.payload = Arrays.copyOf(payload, payload.length);
        }

        /**
         * Passes the data to the transport's processApdu and returns what it gives.
         */
        byte[] transform(byte data[]) {
            return transport.processApdu(data);
        }

        final boolean isTransportReady() {
            return (transport.isReady());
        }

        private void disconnectTransport() {
            transport.onResourceDisconnected();
        }

        final boolean isTransportOpen() {
            return transport.isLegacyProtocol();
        }

        /**
         * Passed through to setErrorSent; reportErrorWithGatt calls it with true.
         */
        private void setTransportActive(boolean active) {
            transport.setErrorSent(active);
        }
    }

}
