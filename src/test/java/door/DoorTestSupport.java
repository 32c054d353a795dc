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

    public static Context freshLibrary() throws Exception {
        FakeAndroidKeyStore.install();
        clear("fi.oblenex.service.OblenexService", "instance");
        clear("database.AppRepository", "instance");
        clear("app.attest.CryptoManager", "instance");
        clear("fi.oblenex.service.common.Util", "mainHandler");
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

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
