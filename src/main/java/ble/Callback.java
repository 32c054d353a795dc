package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import app.push.BleResourceInfo;

import fi.oblenex.service.common.Util;

import java.util.UUID;

/**
 * GATT side of a lock connection. After the connection the MTU is raised (unless the lock is
 * known to keep 23), the services are discovered and notifications of 6904 are enabled. The lock
 * then acts as the reader: each C-APDU it notifies on 6904 goes through the session's
 * ApduHandler, and the R-APDU is written back to 6903. When the lock closes the link after
 * PROTOCOL_COMPLETE the session ends.
 */
class Callback extends BluetoothGattCallback {

    private static final String TAG = "BLECallback";

    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The GATT link and the callback that serves it, as the write steps see them. */
    static class Flow {
        final Callback callback;
        final BluetoothGatt gatt;

        Flow(Callback callback, BluetoothGatt gatt) {
            this.callback = callback;
            this.gatt = gatt;
        }
    }

    final BleService service;

    private int mtu = 23;

    Callback(BleService service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String mac = gatt.getDevice().getAddress();
        Util.log(TAG, mac + " onConnectionStateChange status=" + status + " state=" + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (service.connectTimeoutTask != null) {
                service.mainHandler.removeCallbacks(service.connectTimeoutTask);
                service.connectTimeoutTask = null;
            }
            service.connectedAddress = mac;
            mtu = 23;
            if (BleService.isMtu23Enabled(mac) || !gatt.requestMtu(247)) {
                gatt.discoverServices();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (service.writeTask != null) {
                service.mainHandler.removeCallbacks(service.writeTask);
                service.writeTask = null;
            }
            if (service.gattSession != null) {
                service.onResourceDisconnected(service.resourceListener, gatt);
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                service.reportError(service.resourceListener, -5, mac);
            }
            service.mainHandler.post(() -> {
                service.gattSession = null;
                service.closeGatt(gatt);
            });
        } else {
            // A failed connection attempt.
            service.reportErrorWithGatt(service.resourceListener, -5, mac, gatt);
            service.mainHandler.postDelayed(() -> service.closeGatt(gatt), 2000);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.mtu = mtu;
        } else {
            BleService.enableMtu23(gatt.getDevice().getAddress());
        }
        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        String mac = gatt.getDevice().getAddress();
        BluetoothGattService gattService = gatt.getService(BleService.SERVICE_UUID);
        if (gattService == null) {
            gattService = gatt.getService(BleService.SERVICE_UUID_F001);
        }
        BluetoothGattCharacteristic notify = gattService != null ? gattService.getCharacteristic(BleService.CHARACTERISTIC_UUID_6904) : null;
        if (status != BluetoothGatt.GATT_SUCCESS || notify == null) {
            Util.log(TAG, mac + " lock service not found");
            service.reportErrorWithGatt(service.resourceListener, -4, mac, gatt);
            return;
        }
        service.gattSession = new BleService.GattSession(gattService, new byte[0],
                new BleResourceInfo(gatt.getDevice().getName(), mac), mtu - 3);
        gatt.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onApdu(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        onApdu(gatt, characteristic, value);
    }

    private void onApdu(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        BleService.GattSession session = service.gattSession;
        if (session == null || !BleService.CHARACTERISTIC_UUID_6904.equals(characteristic.getUuid())) {
            return;
        }
        service.mainHandler.post(() -> {
            byte[] response = session.transform(value);
            Flow flow = new Flow(this, gatt);
            if (session.isTransportReady()) {
                // The last answer: the lock closes the link after it, so no write timeout.
                new WriteCharacteristicTask(new WriteCharacteristicStep(characteristic.getService(), flow), response).run();
            } else {
                new WriteCharacteristicTimeoutTask(new WriteCharacteristicTimeoutStep(characteristic.getService(), flow), response).run();
            }
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (service.writeTask != null) {
            service.mainHandler.removeCallbacks(service.writeTask);
            service.writeTask = null;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            service.reportErrorWithGatt(service.resourceListener, -5, gatt.getDevice().getAddress(), gatt);
        }
    }

    /** The lock did not confirm a write within the timeout. */
    void handleWriteTimeout(BluetoothGatt gatt, int length) {
        Util.log(TAG, gatt.getDevice().getAddress() + " write of " + length + " bytes timed out");
        service.writeTask = null;
        service.reportErrorWithGatt(service.resourceListener, -5, gatt.getDevice().getAddress(), gatt);
    }
}
