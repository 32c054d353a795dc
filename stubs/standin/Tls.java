// Part of the stand-in servers (stubs/standin/backend, stubs/standin/map): their one TLS identity.
// A key pair and self-signed certificate for 127.0.0.1 and the host names stubs/standin/hosts maps
// here, made once per JVM with the JDK's keytool (its file named by -Dstandin.tls.keyStore, so the
// copies of this class in Robolectric's sandboxes share it), and trusted in this JVM both by
// HttpsURLConnection (AppAuth) and through javax.net.ssl.trustStore (OkHttp in the map SDK, whose one
// client takes the trust there is when it is made: the tests make this identity before the first
// test, see src/test/java/standin/TrustBeforeTests).
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Tls {

    private static final String[] NAMES = {"localhost", "meta2.eu.fenrelio.net", "beacons2.eu.fenrelio.net", "sdk.eu.fenrelio.net"};
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static KeyStore keyStore;

    private Tls() {
    }

    /** The servers' TLS context. */
    public static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), STORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Makes this JVM trust the servers' certificate. */
    public static void trustInThisJvm() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore != null) return keyStore;
        String made = System.getProperty("standin.tls.keyStore");
        if (made != null) return keyStore = load(new File(made));
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File file = new File(dir, "standin.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:" + String.join(",dns:", NAMES),
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(STORE_PASSWORD),
                "-keypass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore ks = load(file);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", ks.getCertificate("standin"));
        File trustFile = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, STORE_PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("standin.tls.keyStore", file.getPath());
        keyStore = ks;
        return ks;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            ks.load(in, STORE_PASSWORD);
        }
        return ks;
    }
}
