package com.fenrelio.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapServer;

/**
 * M6, the app's location path: a plain request gets indoor positions from the Bluetooth beacons
 * heard, after the SDK has fetched the beacons' and the building's data from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorPositioningTest {

    private static final String NAMESPACE = "af774f3518299426a456";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
    }

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    /** An Eddystone-UID advertisement of the seed's beacon with this instance. */
    public static ScanResult eddystone(String instance, String address, int rssi) {
        byte[] record = new byte[4 + 4 + 24];
        byte[] head = {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe, 23, 0x16, (byte) 0xaa, (byte) 0xfe, 0x00, (byte) 0xeb};
        System.arraycopy(head, 0, record, 0, head.length);
        String id = NAMESPACE + instance;
        for (int i = 0; i < 16; i++) {
            record[head.length + i] = (byte) Integer.parseInt(id.substring(i * 2, i * 2 + 2), 16);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void positionsFromTheBeaconsHeardInABuilding() {
        List<Location> received = new ArrayList<>();
        LocationServices.getLocationProvider().requestLocationUpdates(received::add);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        long[] lastBatch = {0};

        boolean positioned = SdkTestSupport.await(() -> {
            if (System.currentTimeMillis() - lastBatch[0] > 1200) {
                lastBatch[0] = System.currentTimeMillis();
                List<ScanResult> batch = new ArrayList<>();
                batch.add(eddystone("000000000000", "00:11:22:33:44:00", -60));
                batch.add(eddystone("000000000001", "00:11:22:33:44:01", -75));
                batch.add(eddystone("000000000002", "00:11:22:33:44:02", -80));
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onBatchScanResults(batch);
                }
            }
            return !received.isEmpty();
        }, 30000);

        assertTrue(positioned);
        Location location = received.get(0);
        assertEquals("Fenrelio", location.getProvider());
        assertEquals("R001", location.getBuildingRef());
        assertEquals(0, location.getFloorIndex());
        // Nearest the strongest beacon, inside the building.
        assertTrue(location.toString(), Math.abs(location.getLatitude() - 60.1866) < 0.0003);
        assertTrue(location.toString(), Math.abs(location.getLongitude() - 24.8275) < 0.0006);
    }
}
