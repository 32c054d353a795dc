/*
 * Stands in for the app's backend server (R.string.api_url, every /api/... path of
 * fi.weldevel.aaltospace.api.ApiService) and for the sign-in servers the app reaches through
 * AppAuth (campus B2C and e-mail OpenID Connect, at the paths the seed's "tenants" give). Plain HTTP on
 * 127.0.0.1:18080; the same routes over HTTPS on 127.0.0.1:18443 with a certificate for
 * 127.0.0.1 made at start, because AppAuth only talks HTTPS (start makes HttpsURLConnection in
 * this JVM trust it). Also the web pages the app opens on base_host (seed "pages") and placeholder pictures.
 * Data and rules are in Backend, seeded from backend-seed.json.
 *
 *   BackendServer server = BackendServer.start();   // or start(seed, httpPort, httpsPort)
 *   server.state().reservations();                  // what the app did
 *   server.stop();
 */
package standin.backend;

import standin.Tls;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class BackendServer {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int HTTPS_PORT = 18443;

    private static BackendServer running;

    private final Backend backend;
    private final Oidc oidc;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-standin");
        t.setDaemon(true);
        return t;
    });

    /** Starts the server with the seed file on the fixed ports, or returns the one already running. */
    public static synchronized BackendServer start() {
        return running != null ? running : start(Backend.loadSeed(), HTTP_PORT, HTTPS_PORT);
    }

    /** Starts a fresh server (stopping one already running) with this seed and ports. */
    public static synchronized BackendServer start(JsonObject seed, int httpPort, int httpsPort) {
        if (running != null) running.stop();
        try {
            running = new BackendServer(new Backend(seed), httpPort, httpsPort);
            Tls.trustInThisJvm();
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
        return running;
    }

    private volatile long lastRequest = System.nanoTime();

    /**
     * A fresh server from the seed file on the fixed ports: everything the app did before is gone.
     * The server running is first left to answer the requests still coming (up to 5 s until none
     * came for 1 s), so that work an earlier run left going ends against the data it began with.
     */
    public static synchronized BackendServer restart() {
        awaitQuiet(() -> { });
        return start(Backend.loadSeed(), HTTP_PORT, HTTPS_PORT);
    }

    /** Runs {@code step} until the running server got no request for 1 s (at most 5 s). */
    public static void awaitQuiet(Runnable step) {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (running != null && System.nanoTime() - running.lastRequest < 1_000_000_000L && System.nanoTime() < deadline) {
            step.run();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /** The running server, or null. */
    public static synchronized BackendServer running() {
        return running;
    }

    private BackendServer(Backend backend, int httpPort, int httpsPort) throws IOException {
        this.backend = backend;
        this.oidc = new Oidc(backend);
        backend.publicUrl = "http://" + HOST + ":" + httpPort;
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        synchronized (BackendServer.class) {
            if (running == this) running = null;
        }
    }

    /** What the server holds: reservations, favourites, ratings, registrations, payments … */
    public Backend state() {
        return backend;
    }

    /** The base the app's api_url names. */
    public String url() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
    }

    /** The HTTPS base of the sign-in endpoints, e.g. httpsUrl() + "b2c/oauth2/v2.0/authorize". */
    public String httpsUrl() {
        return "https://" + HOST + ":" + https.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start();
        System.out.println("backend stand-in on " + server.url() + " and " + server.httpsUrl() + " (Ctrl-C stops)");
        Thread.currentThread().join();
    }

    // ---- routing ----

    private static final Pattern BUILDING_FACILITY = Pattern.compile("/api/my/buildings/([^/]+)/facilities/([^/]+)");
    private static final Pattern BUILDING_FACILITIES = Pattern.compile("/api/my/buildings/([^/]+)/facilities");
    private static final Pattern RESERVABLE_HOURS = Pattern.compile("/api/my/buildings/([^/]+)/reservable_hours/(\\d+)/(\\d+)");
    private static final Pattern FACILITY_ACTION = Pattern.compile("/api/buildings/([^/]+)/facilities/([^/]+)/(favourite|rate|temperature_change_requests)");
    private static final Pattern RESERVATION = Pattern.compile("/api/reservations/(\\d+)(/extension)?");
    private static final Pattern IDENTITY = Pattern.compile("/api/identities/([^/]+)");
    private static final Pattern PROCESS_PAYMENT = Pattern.compile("/api/payments/([^/]+)/process");
    private static final Pattern OPENID_AUTH = Pattern.compile("/api/auth/openid_connect/([^/]+)");
    private static final Pattern TERMINAL_RETURN = Pattern.compile("/payments/([^/]+)/(return|cancel)");
    private static final Pattern PICTURE = Pattern.compile("/pictures/([^/]+)\\.png");

    private void handle(HttpExchange ex) throws IOException {
        lastRequest = System.nanoTime();
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String base = (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
                    + ex.getRequestHeaders().getFirst("Host");
            Matcher m;
            String[] oidcRoute = oidc.route(path);
            if (oidcRoute != null) {
                oidcRoute(ex, method, oidcRoute[0], oidcRoute[1], base, query, raw);
            } else if ((m = TERMINAL_RETURN.matcher(path)).matches()) {
                String code = query.getOrDefault("responseCode", m.group(2).equals("return") ? "OK" : "Cancel");
                boolean known = backend.terminalReturn(m.group(1), code);
                send(ex, known ? 200 : 404, "text/html", ("<html><body><p>Payment " + (known ? code : "unknown")
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if ((m = PICTURE.matcher(path)).matches()) {
                send(ex, 200, "image/png", picture(m.group(1)));
            } else if (backend.seed.getAsJsonObject("pages").has(path)) {
                send(ex, 200, "text/html; charset=utf-8", Backend.str(backend.seed.get("pages"), path).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                json(ex, 200, api(ex, method, path, query, raw, base));
            } else {
                json(ex, 404, message("Not found"));
            }
        } catch (Backend.Fail f) {
            json(ex, f.status, message(f.getMessage()));
        } catch (RuntimeException e) {
            json(ex, 400, message("Bad request: " + e));
        } finally {
            ex.close();
        }
    }

    /** The /api/ routes; null means 204 No Content. */
    private JsonObject api(HttpExchange ex, String method, String path, Map<String, String> q, byte[] raw, String base) {
        Matcher m;
        if (method.equals("POST") && path.equals("/api/auth/firebase")) return backend.authFirebase(body(raw));
        if (method.equals("POST") && (m = OPENID_AUTH.matcher(path)).matches()) return oidc.authenticate(decode(m.group(1)), body(raw));

        String token = bearer(ex);
        String user = token == null ? null : backend.userOfToken(token);
        if (user == null) throw new Backend.Fail(401, "Unauthorized");
        if (method.equals("GET") && path.equals("/api/identities")) return backend.identitiesJson(user);
        if (method.equals("GET") && (m = IDENTITY.matcher(path)).matches()) return backend.identityAnswer(user, decode(m.group(1)));
        if (method.equals("POST") && path.equals("/api/notifications/android/register")) return backend.registerPush(user, token, body(raw));
        if (method.equals("DELETE") && path.equals("/api/notifications/android/unregister")) return backend.unregisterPush(token);

        JsonObject identity = backend.identityFor(user, ex.getRequestHeaders().getFirst("Identity-id"));
        if (method.equals("GET")) {
            switch (path) {
                case "/api/my/buildings": return backend.buildingsJson(identity);
                case "/api/my/facilities": return backend.facilitiesAnswer(identity, f -> true);
                case "/api/my/favourites": return backend.favouritesAnswer(identity, "true".equals(q.get("stripped_response")));
                case "/api/reservations": return backend.reservationsAnswer(identity);
                case "/api/facilities/available/reservable": return backend.searchAvailable(identity, q);
                case "/api/facilities/search": return backend.searchFacilities(identity, q.get("space"), q.get("ids"));
                case "/api/faq_entries": return backend.sorted("faq_entries");
                case "/api/feedback_categories": return backend.sorted("feedback_categories");
                default: break;
            }
            if ((m = BUILDING_FACILITY.matcher(path)).matches()) {
                return backend.facilityAnswer(identity, decode(m.group(1)), decode(m.group(2)), q.get("status_on_time"), q.get("reservations_for_next"));
            }
            if ((m = BUILDING_FACILITIES.matcher(path)).matches()) return backend.buildingFacilities(identity, decode(m.group(1)));
            if ((m = RESERVABLE_HOURS.matcher(path)).matches()) {
                return backend.reservableHours(identity, decode(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            }
        }
        if (method.equals("POST") && path.equals("/api/reservations")) return backend.reserve(identity, body(raw));
        if (method.equals("POST") && path.equals("/api/reservations/fullday")) return backend.reserveFullDay(identity, body(raw));
        if ((m = RESERVATION.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (m.group(2) != null && method.equals("POST")) return backend.extend(identity, id, body(raw));
            if (m.group(2) == null && method.equals("DELETE")) return backend.cancel(identity, id);
        }
        if ((m = FACILITY_ACTION.matcher(path)).matches()) {
            String b = decode(m.group(1));
            String s = decode(m.group(2));
            switch (m.group(3) + " " + method) {
                case "favourite POST": return backend.favourite(identity, b, s, true);
                case "favourite DELETE": return backend.favourite(identity, b, s, false);
                case "rate PATCH": backend.rate(identity, b, s, body(raw)); return null;
                case "temperature_change_requests POST": backend.temperature(identity, b, s, body(raw)); return null;
                default: break;
            }
        }
        if (method.equals("POST") && path.equals("/api/payments")) return backend.registerPayment(identity, body(raw), base);
        if (method.equals("PUT") && (m = PROCESS_PAYMENT.matcher(path)).matches()) return backend.processPayment(identity, decode(m.group(1)));
        throw new Backend.Fail(404, "Not found");
    }

    private void oidcRoute(HttpExchange ex, String method, String tenant, String what, String base, Map<String, String> q, byte[] raw)
            throws IOException {
        switch (what) {
            case "discovery":
                json(ex, 200, oidc.discovery(base, tenant));
                break;
            case "keys":
                json(ex, 200, JsonParser.parseString("{\"keys\":[]}").getAsJsonObject());
                break;
            case "authorize":
                redirect(ex, oidc.authorize(tenant, q));
                break;
            case "logout":
                String to = oidc.logout(q);
                if (to == null) json(ex, 200, message("Signed out")); else redirect(ex, to);
                break;
            default:
                if (!method.equals("POST")) throw new Backend.Fail(405, "POST only");
                try {
                    json(ex, 200, oidc.token(base, tenant, params(new String(raw, StandardCharsets.UTF_8))));
                } catch (Backend.Fail f) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", f.getMessage());
                    json(ex, f.status, error);
                }
        }
    }

    // ---- plumbing ----

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") && h.length() > 7 ? h.substring(7).trim() : null;
    }

    private static JsonObject body(byte[] raw) {
        JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(decode(pair), ""); else map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    /** A placeholder picture: one plain colour picked from the name. */
    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.35f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
