package fi.oblenex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import door.DoorTestSupport;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An error report goes to the door server's /errorreport with the report's properties. */
@RunWith(RobolectricTestRunner.class)
public class DoorErrorReportTest {

    private HttpServer receiver;
    private final AtomicReference<String> received = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        DoorTestSupport.stopServer();
        DoorTestSupport.freshLibrary();
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
        receiver.createContext("/api/errorreport", ex -> {
            received.set(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        receiver.start();
    }

    @After
    public void tearDown() {
        receiver.stop(0);
    }

    @Test
    public void errorReportCarriesTheMessageAndTheDevice() throws Exception {
        Properties report = new Properties();
        report.put("OBLENEX_MESSAGE", "Server returned status failure code");
        report.put("OBLENEX_SERVER_STATUS_CODE", "500");
        OblenexService.Debug.sendErrorReport(report, true);
        DoorTestSupport.await(() -> received.get() != null);

        String body = received.get();
        assertTrue(body, body.startsWith("POST {"));
        assertTrue(body, body.contains("\"OBLENEX_SERVER_STATUS_CODE\":\"500\""));
        assertTrue(body, body.contains("\"OBLENEX_DEVICE\""));
        assertEquals(-1, body.indexOf("password"));
    }
}
