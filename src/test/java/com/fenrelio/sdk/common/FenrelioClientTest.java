package com.fenrelio.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The client starts from the default config and an API key without a checksum, goes through
 * its statuses to 5 and stops; keys that are malformed or carry a checksum are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FenrelioClientTest {

    /** A key of three parts whose middle names no config and carries no checksum. */
    static String apiKey(String payloadJson) {
        return "test." + Base64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + ".key";
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private SdkStartCallback recorder() {
        return new SdkStartCallback() {
            @Override
            public void onStarted() {
                events.add("started");
            }

            @Override
            public void onError(SdkLoadException error) {
                events.add("error " + error.getErrorCode() + "/" + error.getReasonCode());
            }

            @Override
            public void onStarting() {
                events.add("starting");
            }

            @Override
            public void onRejected() {
                events.add("rejected");
            }
        };
    }

    @After
    public void stop() {
        FenrelioClient.getInstance().stop();
    }

    @Test
    public void startsWithTheDefaultConfigAndStops() {
        SdkConfig config = SdkConfig.fromDefault(context).apiKey(apiKey("{\"cfg\":\"\"}")).build();
        FenrelioClient client = FenrelioClient.getInstance();

        client.start(context, config, recorder());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, client.getStatus());
        assertTrue(events.toString(), events.contains("started"));
        assertNotNull(SdkConfig.getDefault());
        assertEquals("http://sdk.eu.fenrelio.net:18082/meta/v2/", SdkConfig.getDefault().getMetaDataUri().toString());

        // A second start while running is rejected.
        client.start(context, config, recorder());
        assertTrue(events.contains("rejected"));

        client.stop();
        assertEquals(2, client.getStatus());
    }

    @Test
    public void refusesMalformedKeysAndKeysWithAChecksum() {
        FenrelioClient client = FenrelioClient.getInstance();

        client.start(context, SdkConfig.fromDefault(context).apiKey("no-dots").build(), recorder());
        assertEquals(-1, client.getStatus());
        assertEquals("error -103/0", events.get(events.size() - 2));

        client.start(context, SdkConfig.fromDefault(context)
                .apiKey(apiKey("{\"cfg\":\"\",\"checksum\":\"00\"}")).build(), recorder());
        assertEquals(-1, client.getStatus());
        assertTrue(events.toString(), events.contains("error -100/4"));

        // With such a key the guarded calls refuse.
        try {
            com.fenrelio.sdk.geofence.GeofencingEvent.create(null, 4, "").getTriggeringLocation();
            throw new AssertionError("guarded call passed");
        } catch (UnauthorizedApiAccessRuntimeException expected) {
            // refused
        }
    }
}
