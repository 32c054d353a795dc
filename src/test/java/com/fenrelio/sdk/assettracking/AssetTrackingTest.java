package com.fenrelio.sdk.assettracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.map.MapServer;
import standin.tag.AssetTag;

/**
 * The gateway service reads an asset tag's data characteristic, once per connection, and
 * posts the two chunks read as one payload to the asset gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetTrackingTest {

    private static final String TAG_MAC = "C0:FF:EE:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MapServer server = MapServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app)
                .assetCalculatorUrl(Uri.parse(server.baseUrl() + "/calculate/binary")).build());
    }

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    /** One session of the gateway: bind the service, connect to the tag, let it read, unbind. */
    private static void readTag() {
        ServiceController<BluetoothGattService> controller = Robolectric.buildService(BluetoothGattService.class).create();
        Intent intent = new Intent();
        BluetoothGattService service = ((BluetoothGattService.LocalBinder) controller.get().onBind(intent)).getService();
        assertTrue(service.initialize());
        assertTrue(service.connect(TAG_MAC));
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().onUnbind(intent);
        controller.destroy();
    }

    @Test
    public void postsTheTagDataReadInTwoConnections() {
        byte[] data = new byte[48];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (0xa0 + i);
        }
        new AssetTag(TAG_MAC, data, 2).install();

        readTag();
        Intent read = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BluetoothGattService.ACTION_DATA_AVAILABLE.equals(i.getAction())).findFirst().get();
        assertTrue(read.getStringExtra(BluetoothGattService.EXTRA_DATA).startsWith("000201A0A1A2"));
        assertTrue(MapServer.start().gatewayData().isEmpty());

        readTag();
        assertTrue(SdkTestSupport.await(() -> !MapServer.start().gatewayData().isEmpty()));
        JsonObject posted = MapServer.start().gatewayData().get(0);
        assertEquals(TAG_MAC, posted.get("id").getAsString());
        StringBuilder records = new StringBuilder();
        for (int r = 0; r < 2; r++) {
            records.append("01");
            for (int i = r * 24; i < r * 24 + 24; i++) {
                records.append(String.format("%02X", data[i]));
            }
        }
        assertEquals("020005" + records, posted.get("raw_data").getAsString());
    }
}
