package com.fenrelio.sdk.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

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
