// Stand-in for the payment terminal (billing): serves the page where the payer confirms or
// cancels a registered transaction and redirects to the merchant's redirect URL with the
// transaction's responseCode. It answers unpaid: a confirmed payment is declined unless test
// code has set it to paid.
package standin.terminal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentTerminalServer {

    public static final int PORT = 18083;

    private final HttpServer server;
    private volatile boolean paid;
    /** The responseCode each transaction ended with. */
    public final Map<String, String> responses = new ConcurrentHashMap<>();

    private PaymentTerminalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/terminal/pay", this::pay);
        server.createContext("/terminal/default.aspx", exchange -> send(exchange, 200, page("Payment terminal", "")));
    }

    public static PaymentTerminalServer start(int port) throws IOException {
        PaymentTerminalServer terminal = new PaymentTerminalServer(port);
        terminal.server.start();
        return terminal;
    }

    public void stop() {
        server.stop(0);
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    private void pay(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String transactionId = query.get("transactionId");
        String redirectUrl = query.get("redirectUrl");
        String action = query.get("action");
        if (transactionId == null || redirectUrl == null) {
            redirect(exchange, "/terminal/default.aspx");
        } else if (action == null) {
            String self = exchange.getRequestURI().toString();
            send(exchange, 200, page("Transaction " + transactionId + " (" + query.get("method") + ")",
                    "<a id=\"pay\" href=\"" + self + "&amp;action=pay\">Pay</a> "
                            + "<a id=\"cancel\" href=\"" + self + "&amp;action=cancel\">Cancel</a>"));
        } else {
            String responseCode = "cancel".equals(action) ? "Cancel" : paid ? "OK" : "Declined";
            responses.put(transactionId, responseCode);
            redirect(exchange, redirectUrl + (redirectUrl.contains("?") ? "&" : "?")
                    + "transactionId=" + URLEncoder.encode(transactionId, StandardCharsets.UTF_8)
                    + "&responseCode=" + responseCode);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
