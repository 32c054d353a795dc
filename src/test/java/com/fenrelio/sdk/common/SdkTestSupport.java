package com.fenrelio.sdk.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the client the way an app does (default config, a key without a checksum) and waits
 * for work the SDK hands to its own threads.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static SdkConfig.Builder defaultConfig(Context context) {
        return SdkConfig.fromDefault(context).apiKey(FenrelioClientTest.apiKey("{\"cfg\":\"\"}"));
    }

    public static FenrelioClient start(Context context, SdkConfig config) {
        FenrelioClient client = FenrelioClient.getInstance();
        // one client a process: the app's start in an earlier test may have left it started
        client.stop();
        client.start(context, config, () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    /** The device is on Wi-Fi: the SDK downloads its data only on a fast network. */
    public static void onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The device has Bluetooth LE, switched on, and the app may scan for beacons. */
    public static void bluetoothOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
    }

    /** An Eddystone-UID advertisement of one of the seed's beacons. */
    public static ScanResult eddystone(String instance, String address, int rssi) {
        byte[] record = new byte[4 + 4 + 24];
        byte[] head = {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe, 23, 0x16, (byte) 0xaa, (byte) 0xfe, 0x00, (byte) 0xeb};
        System.arraycopy(head, 0, record, 0, head.length);
        String id = "af774f3518299426a456" + instance;
        for (int i = 0; i < 16; i++) {
            record[head.length + i] = (byte) Integer.parseInt(id.substring(i * 2, i * 2 + 2), 16);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Runs the main looper, its clock going along with the real one, until the condition holds or
     * 10 s have passed.
     */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 10000);
    }

    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
