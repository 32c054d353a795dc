/*
 * Stand-in for a BLE asset tag, the device the indoor-map SDK's asset tracking
 * (com.fenrelio.sdk.assettracking.BluetoothGattService) reads. Under Robolectric it hooks into the
 * Bluetooth shadows: it accepts GATT connections to its MAC (ShadowBluetoothDevice connection
 * interceptor) and offers service 669a9001-0008-968f-e311-6050400907b3 with the readable
 * characteristic 669a9040-0008-968f-e311-6050400907b3. The tag holds the data it is given and hands
 * it out one chunk per connection: a 3-byte header (chunk number, chunk count, record count) and the
 * chunk's 24-byte records (the data zero-padded to whole records, split evenly over the chunks).
 *
 *   AssetTag tag = new AssetTag("C0:FF:EE:00:00:01", data, 2).install();
 */
package standin.tag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

public final class AssetTag {

    public static final UUID SERVICE = UUID.fromString("669a9001-0008-968f-e311-6050400907b3");
    public static final UUID DATA = UUID.fromString("669a9040-0008-968f-e311-6050400907b3");
    public static final int RECORD = 24;

    private final String mac;
    private final byte[][] chunks;
    private int next;

    public AssetTag(String mac, byte[] data, int chunkCount) {
        this.mac = mac;
        int records = (data.length + RECORD - 1) / RECORD;
        int perChunk = (records + chunkCount - 1) / chunkCount;
        byte[] padded = Arrays.copyOf(data, records * RECORD);
        chunks = new byte[chunkCount][];
        for (int i = 0; i < chunkCount; i++) {
            int from = Math.min(records, i * perChunk), to = Math.min(records, from + perChunk);
            byte[] chunk = new byte[3 + (to - from) * RECORD];
            chunk[0] = (byte) i;
            chunk[1] = (byte) chunkCount;
            chunk[2] = (byte) (to - from);
            System.arraycopy(padded, from * RECORD, chunk, 3, (to - from) * RECORD);
            chunks[i] = chunk;
        }
    }

    /** Comes into range: connections to its MAC reach it. */
    public AssetTag install() {
        ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        device.setGattConnectionInterceptor(this::onConnect);
        return this;
    }

    private void onConnect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        data.setValue(chunks[next % chunks.length]);
        next++;
        service.addCharacteristic(data);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).addDiscoverableService(service);
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }
}
