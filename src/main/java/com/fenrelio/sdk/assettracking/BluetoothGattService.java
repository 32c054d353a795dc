/*
 * A bound Android service that connects to one BLE device by address, reads a single
 * characteristic from a fixed GATT service and then disconnects. A client binds, calls
 * initialize() and then connect(address). After that, gattCallback drives the steps in order: on
 * connect it starts service discovery, on discovery it reads the characteristic, and on a
 * successful read it hex-encodes the value, broadcasts it and disconnects. The read value also
 * goes to AssetGatewayClient.onChunk keyed by the device address. Lifecycle changes are announced
 * as broadcasts using the ACTION_* strings, and unbinding closes the GATT connection.
 */
package com.fenrelio.sdk.assettracking;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.UUID;

public class BluetoothGattService extends Service {
    private static final String TAG = BluetoothGattService.class.getSimpleName();

    /**
     * The service and characteristic read after discovery are selected by these two UUIDs. A
     * device lacking either is logged and left connected.
     */
    private final static UUID TARGET_SERVICE_UUID = UUID.fromString("669a9001-0008-968f-e311-6050400907b3");
    private final static UUID TARGET_CHARACTERISTICS_UUID = UUID.fromString("669a9040-0008-968f-e311-6050400907b3");

    /**
     * Intent actions sent with sendBroadcast; receivers filter on these exact strings, and only
     * ACTION_DATA_AVAILABLE can carry EXTRA_DATA.
     */
    static final String ACTION_GATT_CONNECTED = "com.fenrelio.sdk.assettracking.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.fenrelio.sdk.assettracking.ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_SERVICES_DISCOVERED = "com.fenrelio.sdk.assettracking.ACTION_GATT_SERVICES_DISCOVERED";
    static final String ACTION_GATT_CLOSED = "com.fenrelio.sdk.assettracking.ACTION_GATT_CLOSED";
    static final String ACTION_DATA_AVAILABLE = "com.fenrelio.sdk.assettracking.ACTION_DATA_AVAILABLE";
    static final String EXTRA_DATA = "com.fenrelio.sdk.assettracking.EXTRA_DATA";

    private BluetoothManager btManager;
    private BluetoothAdapter btAdapter;
    private BluetoothGatt btGatt;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * connect sets this to CONNECTING and the callback sets it to CONNECTED or DISCONNECTED. close
     * reads it to decide whether disconnect is needed before closing.
     */
    private int connectionState = STATE_DISCONNECTED;

    /**
     * Address of the device behind btGatt. connect uses it to decide whether to reuse the existing
     * connection, and it is the asset id passed to onChunk.
     */
    private String bluetoothDeviceAddress;

    private final IBinder binder = new LocalBinder();

    /**
     * Lets an in-process client that binds get this service instance directly and call initialize,
     * connect and disconnect on it.
     */
    class LocalBinder extends Binder {
        BluetoothGattService getService() {
            return BluetoothGattService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Android calls onUnbind once all clients have unbound, so the GATT connection is released
        // when nobody is using the service.
        close();
        return super.onUnbind(intent);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Encodes each byte as two uppercase hex digits. For example, bytes 0x0A and 0xFF format to
     * "0A FF " and then become "0AFF", since Formatter maps a negative byte to its unsigned value.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);

        final byte[] data = characteristic.getValue();
        // A null or empty value skips the extra and onChunk, but ACTION_DATA_AVAILABLE is still
        // broadcast without EXTRA_DATA.
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));

            final String res = removeSpaces(stringBuilder.toString());
            intent.putExtra(EXTRA_DATA, res);
            // Each successful read contributes one chunk; the gateway client sends only after
            // every second chunk.
            AssetGatewayClient.onChunk(bluetoothDeviceAddress, res);
        }
        sendBroadcast(intent);
    }

    private static String removeSpaces(String s) {
        return s.replaceAll(" ", "");
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            final String intentAction;

            // Only the fully connected and fully disconnected states are handled. Other values,
            // such as connecting or disconnecting, leave connectionState unchanged and send no
            // broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                connectionState = STATE_CONNECTED;
                Monitor.add("[G A T T]", "Connected to " + bluetoothDeviceAddress);
                broadcastUpdate(intentAction);
                // Discovery results arrive in onServicesDiscovered, which performs the read, so
                // connecting alone never reads data.
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                connectionState = STATE_DISCONNECTED;
                Monitor.add("[G A T T]", "Disconnected from: " + bluetoothDeviceAddress);
                broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // A failed discovery status sends no broadcast and no read, and the connection stays
            // open.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                if (gatt.getService(TARGET_SERVICE_UUID) == null) {
                    Monitor.add("[G A T T]", "Target service not found on: " + bluetoothDeviceAddress);
                    return;
                }

                // The service is looked up again here; the earlier null check guarantees it exists
                // for the getCharacteristic call.
                BluetoothGattCharacteristic characteristic = gatt
                        .getService(TARGET_SERVICE_UUID)
                        .getCharacteristic(TARGET_CHARACTERISTICS_UUID);
                if (characteristic == null) {
                    Monitor.add("[G A T T]", "Target characteristic not found on: " + bluetoothDeviceAddress);
                    return;
                }

                final int charaProp = characteristic.getProperties();

                // The read only happens when the characteristic advertises the READ property.
                // Without it, nothing triggers disconnect.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    readCharacteristic(characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // A successful read disconnects right after broadcasting, so each connect yields at
            // most one chunk. A failed read keeps the connection open.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Monitor.add("[G A T T]", "Data read from: " + bluetoothDeviceAddress);
                broadcastUpdate(characteristic);
                disconnect();
            }
        }
    };

    /**
     * Disconnects first only when the connection is not already down, then releases the GATT
     * client. Nulling btGatt makes the next connect build a new one even for the same address.
     */
    private void close() {
        if (btGatt == null) {
            return;
        }

        if (connectionState != STATE_DISCONNECTED) {
            btGatt.disconnect();
        }

        btGatt.close();
        btGatt = null;
        broadcastUpdate(ACTION_GATT_CLOSED);
    }

    private void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Both initialize and connect must have run; otherwise the read is only logged.
        if (btAdapter != null && btGatt != null) {
            btGatt.readCharacteristic(characteristic);
        } else {
            Monitor.add("[G A T T]", "Failed to read characteristics, BluetoothAdapter not initialized");
        }
    }

    /**
     * Must succeed before connect. The manager is fetched once and reused, while the adapter is
     * fetched again on every call. It returns false if either is unavailable.
     */
    boolean initialize() {
        if (btManager == null) {
            btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (btManager == null) {
                Monitor.add("[G A T T]", TAG + " unable to initialize BluetoothManager");
                return false;
            }
        }

        btAdapter = btManager.getAdapter();
        if (btAdapter == null) {
            Monitor.add("[G A T T]", TAG + " unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * A true result means a connection attempt was started; the outcome arrives later in
     * onConnectionStateChange.
     */
    boolean connect(final String address) {
        if (btAdapter == null || address == null) {
            Monitor.add("[G A T T]", "Failed to connect. BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Reconnecting to the same address reuses the existing GATT client instead of creating a
        // new one.
        if (address.equals(bluetoothDeviceAddress) && btGatt != null) {
            if (btGatt.connect()) {
                connectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = btAdapter.getRemoteDevice(address);
        if (device == null) {
            Monitor.add("[G A T T]", bluetoothDeviceAddress + " device not found.  Unable to connect.");
            return false;
        }

        // Any previous GATT client is closed before connecting to a different device, so only one
        // client is held at a time. autoConnect is false, so this is a direct connection attempt.
        if (btGatt != null) {
            btGatt.close();
        }
        btGatt = device.connectGatt(this, false, gattCallback);
        bluetoothDeviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Only asks the stack to disconnect; btGatt stays open for a reconnect until close() runs, and
     * the state change arrives through the callback.
     */
    void disconnect() {
        if (btAdapter == null || btGatt == null) {
            Monitor.add("[G A T T]", "Failed to disconnect, BluetoothAdapter not initialized");
            return;
        }

        btGatt.disconnect();
    }
}
