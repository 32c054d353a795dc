package com.fenrelio.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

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
 * The app's location path: a plain request gets indoor positions from the Bluetooth beacons
 * heard, after the SDK has fetched the beacons' and the building's data from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorPositioningTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
        SdkTestSupport.bluetoothOn(app);
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
    }

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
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
                batch.add(SdkTestSupport.eddystone("000000000000", "00:11:22:33:44:00", -60));
                batch.add(SdkTestSupport.eddystone("000000000001", "00:11:22:33:44:01", -75));
                batch.add(SdkTestSupport.eddystone("000000000002", "00:11:22:33:44:02", -80));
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
