package door;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import standin.door.DoorServer;

/**
 * Test support for the door library: the door server stand-in, the in-memory key store, and a
 * fresh library state (its singletons) for every test.
 */
public final class DoorTestSupport {

    private static DoorServer server;

    private DoorTestSupport() {
    }

    public static DoorServer server() throws Exception {
        if (server == null) {
            server = DoorServer.start();
        }
        server.reset();
        return server;
    }

    /** Frees the door server's port for a test that listens on it itself. */
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static Context freshLibrary() throws Exception {
        FakeAndroidKeyStore.install();
        clear("fi.oblenex.service.OblenexService", "instance");
        clear("database.AppRepository", "instance");
        clear("app.attest.CryptoManager", "instance");
        clear("fi.oblenex.service.common.Util", "mainHandler");
        clear("fi.oblenex.service.OblenexReservationService", "instance");
        clear("fi.oblenex.service.OblenexAdminService", "instance");
        clear("fi.oblenex.service.OblenexResourceUpdateService", "instance");
        clear("ble.BleService", "instance");
        for (String flag : new String[]{"ble.BleService connecting", "ble.BleService backgroundScanActive",
                "fi.oblenex.service.resource.communication.NFCService active"}) {
            String[] p = flag.split(" ");
            Field f = Class.forName(p[0]).getDeclaredField(p[1]);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        Context context = RuntimeEnvironment.getApplication();
        fi.oblenex.service.common.Util.setContext(context);
        return context;
    }

    private static void clear(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** An identity token as the campus sign-in issues it (claims only; the server reads the email). */
    public static String idToken(String email) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long exp = System.currentTimeMillis() / 1000 + 3600;
        String header = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = b64.encodeToString(("{\"email\":\"" + email + "\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8));
        return header + "." + claims + ".sig";
    }

    /** Connects the user through the service with an identity token, as the app does. */
    public static fi.oblenex.service.OblenexService connected(Context context, String email) throws Exception {
        fi.oblenex.service.OblenexService service = fi.oblenex.service.OblenexService.getInstance(context, "");
        java.util.concurrent.atomic.AtomicInteger result = new java.util.concurrent.atomic.AtomicInteger(Integer.MIN_VALUE);
        service.connect("", new fi.oblenex.service.OblenexCredential.Builder(2).setAuthenticationDomain("")
                .setAuthenticationToken(idToken(email)).build(), new fi.oblenex.service.OblenexService.ResultCallback() {
            @Override public void onSuccess() { result.set(0); }
            @Override public void onError(int code) { result.set(code); }
        });
        await(() -> result.get() != Integer.MIN_VALUE);
        if (result.get() != 0) throw new AssertionError("connect failed: " + result.get());
        return service;
    }

    /**
     * Runs the main looper until the condition holds (20 s at most). The Android clock moves on
     * 50 ms every round, so delayed work on the library's handler threads comes due.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
