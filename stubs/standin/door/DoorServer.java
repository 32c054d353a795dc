/*
 * Stand-in for the door-access server (the library's `oblenex.environment.url`, here
 * http://127.0.0.1:18081/api; its OAuth2 login, which the library derives as <url>/oauth2/login).
 * A plain HTTP server answering, from the data it is seeded with (door-seed.json beside this file)
 * and the state it keeps, every endpoint the library's app.remote tasks call, in the JSON shapes
 * they parse. Logins issue signed session tokens (JWT, HS256) that every other endpoint checks
 * (401 when the Bearer token is not a live one it issued; error reports need none); device
 * registration wraps a fresh HMAC-SHA1 key with the device's RSA certificate; access tokens,
 * set-time, blacklist, pin and configuration packages are made with each lock's key
 * (DoorTokens); reservations, receipts, maintenance uploads, installations and update tickets
 * change the state.
 *
 * Start: DoorServer.start() (port 18081, seed from -Dstandin.door.seed, else
 * stubs/standin/door/door-seed.json under the working directory, else the classpath); stop().
 * By hand: java -cp <classes>:gson.jar standin.door.DoorServer [port] [seed.json]
 */
package standin.door;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DoorServer {

    public static final int PORT = 18081;
    private static final Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static DoorServer running;

    private final HttpServer http;
    private final Path seedFile;
    private final byte[] jwtKey = DoorTokens.random(32);
    private JsonObject seed;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> resources = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> requests = new LinkedHashMap<>();
    private final Map<Long, JsonObject> tickets = new LinkedHashMap<>();
    private final List<JsonObject> reservations = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, byte[]> deviceKeys = new HashMap<>();
    private final List<JsonObject> records = new ArrayList<>();
    private int nextReservation = 1;
    private long seededAt;

    private DoorServer(int port, Path seedFile) throws IOException {
        this.seedFile = seedFile;
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static synchronized DoorServer start() throws IOException {
        return start(PORT, defaultSeed());
    }

    public static synchronized DoorServer start(int port, Path seedFile) throws IOException {
        if (running == null) running = new DoorServer(port, seedFile);
        return running;
    }

    public synchronized void stop() {
        http.stop(0);
        synchronized (DoorServer.class) {
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        DoorServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
                args.length > 1 ? Paths.get(args[1]) : defaultSeed());
        System.out.println("door server on http://127.0.0.1:" + s.http.getAddress().getPort() + "/api");
    }

    /** Back to the seeded data: drops sessions, device keys, reservations and records. */
    public synchronized void reset() throws IOException {
        seed = JsonParser.parseString(seedFile != null ? new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)
                : readResource()).getAsJsonObject();
        users.clear();
        resources.clear();
        requests.clear();
        tickets.clear();
        reservations.clear();
        sessions.clear();
        deviceKeys.clear();
        records.clear();
        seededAt = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(str(e, "email").toLowerCase(), e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("resources")) resources.put(str(e, "resourceId").toLowerCase(), e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("installationRequests")) requests.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("updateTickets")) tickets.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject().deepCopy());
    }

    /**
     * What devices reported (kind: maintenance, blackListDelivered, pinDelivered, pinFailed,
     * deviceInfo, reservationStatus, receipt, device, resourceUpdateComplete, errorReport), or every request
     * answered (kind "call": method, path, status).
     */
    public synchronized List<JsonObject> records(String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records) if (kind.equals(str(r, "kind"))) out.add(r.deepCopy());
        return out;
    }

    /** Ends every session of the user, as an expiry or a sign-out elsewhere would. */
    public synchronized void revokeSessions(String email) {
        sessions.values().removeIf(email.toLowerCase()::equals);
    }

    /** The seeded or installed resource as the server holds it (key, MAC, serial, delivered versions). */
    public synchronized JsonObject resource(String resourceIdHex) {
        JsonObject r = resources.get(resourceIdHex.toLowerCase());
        return r == null ? null : r.deepCopy();
    }

    public static Path defaultSeed() {
        String p = System.getProperty("standin.door.seed");
        if (p != null) return Paths.get(p);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path f = dir.resolve("stubs/standin/door/door-seed.json");
            if (Files.exists(f)) return f;
        }
        return null;
    }

    private static String readResource() throws IOException {
        try (InputStream in = DoorServer.class.getResourceAsStream("/standin/door/door-seed.json")) {
            if (in == null) throw new IOException("door-seed.json not found");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply extends Exception {
        final int code;
        final String body;

        Reply(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body instanceof String ? (String) body : GSON.toJson((JsonElement) body);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath().substring("/api".length());
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonObject body = raw.length > 0 ? JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            Map<String, String> query = new HashMap<>();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                String[] p = kv.split("=", 2);
                query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            String account = ex.getRequestHeaders().getFirst("accountId");
            synchronized (this) {
                route(ex.getRequestMethod() + " " + path, body, query, ex.getRequestHeaders().getFirst("Authorization"),
                        account == null ? 0 : Integer.parseInt(account));
            }
            reply = new Reply(404, error("NotFound", "No such endpoint: " + path));
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            reply = new Reply(400, error(e.getClass().getSimpleName(), String.valueOf(e.getMessage())));
        }
        JsonObject call = new JsonObject();
        call.addProperty("method", ex.getRequestMethod());
        call.addProperty("path", ex.getRequestURI().getPath());
        call.addProperty("status", reply.code);
        synchronized (this) {
            record("call", null, call);
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void route(String call, JsonObject body, Map<String, String> query, String auth, int account) throws Reply {
        if (call.equals("POST /oauth2/login")) oauth2Login(body);
        if (call.equals("POST /login")) login(body);
        if (call.equals("POST /errorreport")) {
            // Reports come also from devices without a session.
            String from = sessions.get(auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "");
            throw ok(record("errorReport", from, body));
        }
        String email = session(auth);
        JsonObject user = users.get(email);
        if (call.equals("POST /registerdevice")) registerDevice(email, body);
        if (call.equals("GET /myprofile")) throw ok(profile(user));
        if (call.equals("PUT /myprofile")) {
            for (String k : new String[]{"firstName", "lastName", "streetAddress", "zipCode", "city", "country", "phoneNumber"}) {
                if (body.has(k)) user.add(k, body.get(k));
            }
            throw ok(new JsonObject());
        }
        if (call.equals("POST /changePassword")) changePassword(email, user, body);
        if (call.equals("GET /myAccounts")) throw ok(myAccounts(user));
        if (call.equals("GET /synchronize")) throw ok(synchronize(email));
        if (call.equals("GET /schedule/currentUser")) throw ok(schedules(email));
        if (call.equals("GET /V2/resourceType")) throw ok(seed.getAsJsonArray("resourceTypes"));
        if (call.equals("GET /nfc-url")) throw ok(nfcUrls(user));
        if (call.startsWith("POST /V2/settime/")) setTime(email, call.substring("POST /V2/settime/".length()));
        if (call.equals("POST /V2/maintenance")) maintenance(email, body);
        if (call.equals("POST /V2/blackListDelivered")) {
            JsonObject r = known(str(body, "resourceId"));
            r.addProperty("deliveredBlackListVersion", str(body, "snapshotVersion"));
            throw ok(record("blackListDelivered", email, body));
        }
        if (call.startsWith("POST /pin/")) pinStatus(email, call.substring("POST /pin/".length()), body);
        if (call.equals("POST /V2/deviceinfo")) deviceInfo(email, body);
        if (call.startsWith("POST /r1/") || call.startsWith("GET /r1/") || call.startsWith("PUT /r1/")) reservation(email, user, call, body, query, account);
        if (call.equals("GET /installationlist")) installationList(user, account);
        if (call.equals("POST /newresource")) newResource(user, account, body);
        if (call.equals("POST /resourcecomplete")) resourceComplete(user, account, body);
        if (call.equals("GET /resourceUpdateLocation")) updateLocations(user, account);
        if (call.equals("GET /resourceUpdateList")) updateList(user, account, query);
        if (call.startsWith("GET /resourceConfigurationUpdate/")) configurationUpdate(email, call.substring("GET /resourceConfigurationUpdate/".length()));
        if (call.equals("POST /resourceUpdateComplete")) {
            JsonObject t = tickets.get(body.get("ticketId").getAsLong());
            if (t == null) throw new Reply(404, error("NotFound", "Ticket not found with id :" + body.get("ticketId")));
            requireRole(user, account, "ROLE_ADMIN");
            t.addProperty("status", str(body, "status"));
            throw ok(record("resourceUpdateComplete", email, body));
        }
        if (call.equals("POST /resourceSchedule/receipt")) throw ok(record("receipt", email, body));
    }

    // ---------------------------------------------------------------- sign-in and profile

    private void oauth2Login(JsonObject body) throws Reply {
        JsonObject claims = claims(str(body, "authToken"));
        if (claims == null || (claims.has("exp") && claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis())) {
            throw new Reply(401, error("Unauthorized", "Identity token not accepted"));
        }
        String email = null;
        for (String k : new String[]{"email", "preferred_username", "upn", "unique_name", "sub"}) {
            if (email == null && claims.has(k) && claims.get(k).getAsString().contains("@")) email = claims.get(k).getAsString();
        }
        if (email == null && claims.has("emails")) email = claims.getAsJsonArray("emails").get(0).getAsString();
        JsonObject user = email == null ? null : users.get(email.toLowerCase());
        if (user == null) throw new Reply(404, error("NotFound", "User does not exist"));
        JsonObject out = new JsonObject();
        out.addProperty("userId", str(user, "email"));
        out.addProperty("token", issue(user));
        out.addProperty("role", primaryRole(user));
        throw ok(out);
    }

    private void login(JsonObject body) throws Reply {
        JsonObject user = users.get(str(body, "email").toLowerCase());
        if (user == null || !str(user, "password").equals(str(body, "password"))) {
            throw new Reply(401, error("Unauthorized", "Bad credentials"));
        }
        JsonObject out = new JsonObject();
        out.addProperty("token", issue(user));
        out.addProperty("role", primaryRole(user));
        throw ok(out);
    }

    private String issue(JsonObject user) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", str(user, "email"));
        claims.addProperty("role", primaryRole(user));
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + seed.get("sessionSeconds").getAsLong());
        String jwt;
        do {
            // A fresh id each round; the library reads the claims with a plain Base64 decoder, so
            // only payloads whose base64url form is also plain Base64 are used.
            claims.addProperty("jti", UUID.randomUUID().toString());
            jwt = b64url(header.toString().getBytes(StandardCharsets.UTF_8)) + "." + b64url(claims.toString().getBytes(StandardCharsets.UTF_8));
        } while (jwt.contains("-") || jwt.contains("_"));
        jwt = jwt + "." + b64url(hmac256(jwt));
        sessions.put(jwt, str(user, "email").toLowerCase());
        return jwt;
    }

    private String session(String auth) throws Reply {
        String jwt = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String email = sessions.get(jwt);
        String[] p = jwt.split("\\.");
        if (email == null || p.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(p[2]), hmac256(p[0] + "." + p[1]))
                || claims(jwt).get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
            throw new Reply(401, error("Unauthorized", "Invalid or expired token"));
        }
        return email;
    }

    private void registerDevice(String email, JsonObject body) throws Reply {
        PublicKey key;
        try {
            byte[] der = Base64.getMimeDecoder().decode(str(body, "publickey"));
            try {
                key = CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der)).getPublicKey();
            } catch (Exception notCertificate) {
                key = java.security.KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            }
            byte[] hmacKey;
            do {
                hmacKey = DoorTokens.random(20);
            } while (hmacKey[0] == 0 || hmacKey[0] == (byte) 0xff);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.WRAP_MODE, key);
            JsonObject out = new JsonObject();
            out.addProperty("payload", Base64.getEncoder().encodeToString(rsa.wrap(new SecretKeySpec(hmacKey, "HmacSHA1"))));
            deviceKeys.put(email, hmacKey);
            body.remove("publickey");
            record("device", email, body);
            throw ok(out);
        } catch (Reply r) {
            throw r;
        } catch (Exception e) {
            throw new Reply(400, error("BadRequest", "Bad public key: " + e.getMessage()));
        }
    }

    private JsonObject profile(JsonObject user) {
        JsonObject p = new JsonObject();
        JsonObject m = user.getAsJsonArray("memberships").get(0).getAsJsonObject();
        JsonObject acc = account(m.get("accountId").getAsInt());
        p.addProperty("userId", str(user, "email"));
        for (String k : new String[]{"firstName", "lastName", "email", "streetAddress", "city", "zipCode", "country", "phoneNumber"}) {
            p.add(k, user.get(k));
        }
        p.addProperty("role", str(m, "role"));
        p.addProperty("roleName", roleName(str(m, "role")));
        p.addProperty("accountId", String.valueOf(acc.get("id").getAsInt()));
        p.add("accountName", acc.get("accountName"));
        p.add("supportEmail", acc.get("supportEmail"));
        p.add("supportNumber", acc.get("supportNumber"));
        return p;
    }

    private void changePassword(String email, JsonObject user, JsonObject body) throws Reply {
        if (!email.equalsIgnoreCase(str(body, "email"))) throw new Reply(403, error("Forbidden", "Not your account"));
        if (!str(user, "password").equals(str(body, "oldPassword"))) {
            throw new Reply(400, error("Old password does not match.", "Old password does not match."));
        }
        String n = str(body, "newPassword");
        if (n.length() < 8 || n.length() > 16 || n.equals(n.toLowerCase()) || n.equals(n.toUpperCase())) {
            String m = "Given password is not strong enough. It must have 8 to 16 characters, an upper and a lower case letter.";
            throw new Reply(400, error(m, m));
        }
        user.addProperty("password", n);
        throw ok(new JsonObject());
    }

    private JsonArray myAccounts(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("memberships")) {
            JsonObject a = account(e.getAsJsonObject().get("accountId").getAsInt()).deepCopy();
            a.add("role", e.getAsJsonObject().get("role"));
            out.add(a);
        }
        return out;
    }

    private JsonArray nfcUrls(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("nfcUrls")) {
            if (memberOf(user, e.getAsJsonObject().get("accountId").getAsInt())) out.add(e);
        }
        return out;
    }

    // ---------------------------------------------------------------- accesses

    private JsonObject synchronize(String email) {
        JsonObject out = new JsonObject();
        out.addProperty("userId", email);
        Map<String, JsonArray> tokens = new LinkedHashMap<>();
        for (JsonElement e : seed.getAsJsonArray("grants")) {
            JsonObject g = e.getAsJsonObject();
            if (!email.equalsIgnoreCase(str(g, "email")) || !resources.containsKey(str(g, "resourceId"))) continue;
            JsonObject r = resources.get(str(g, "resourceId"));
            long from = time(str(g, "validFrom")), to = time(str(g, "validTo"));
            int scheduleId = g.has("scheduleId") ? g.get("scheduleId").getAsInt() : 0;
            JsonObject t = new JsonObject();
            t.addProperty("token", b64(DoorTokens.makeToken(DoorTokens.hex(str(r, "lockKey")), g.get("id").getAsInt(),
                    DoorTokens.hex(str(r, "resourceId")), from, to, rules(scheduleId), 0, deviceKeys.get(email))));
            t.addProperty("notBefore", from);
            t.addProperty("notAfter", to);
            t.addProperty("scheduleId", scheduleId);
            t.addProperty("exceptionGroupId", g.has("exceptionGroupId") ? g.get("exceptionGroupId").getAsInt() : 0);
            tokens.computeIfAbsent(str(r, "resourceId"), k -> new JsonArray()).add(t);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> e : tokens.entrySet()) {
            JsonObject r = resources.get(e.getKey()), loc = location(r.get("locationId").getAsInt()), acc = account(loc.get("accountId").getAsInt());
            JsonObject o = new JsonObject();
            o.addProperty("resourceId", str(r, "resourceId"));
            o.addProperty("macAddress", str(r, "macAddress"));
            o.add("description", r.get("description"));
            o.addProperty("address", str(loc, "streetAddress") + ", " + str(loc, "city"));
            o.add("locationName", loc.get("locationName"));
            o.add("locationId", loc.get("locationId"));
            o.add("floor", r.get("floor"));
            o.add("doorId", r.get("doorId"));
            o.add("keyProvider", r.get("keyProvider"));
            o.add("additionalInfo", r.get("additionalInfo"));
            o.add("operationMode", r.get("operationMode"));
            o.add("latitude", loc.get("latitude"));
            o.add("longitude", loc.get("longitude"));
            o.add("accountId", acc.get("id"));
            o.add("accountName", acc.get("accountName"));
            o.add("supportEmail", acc.get("supportEmail"));
            o.add("supportNumber", acc.get("supportNumber"));
            o.add("serialNumber", r.get("serialNumber"));
            o.add("softToken", r.get("softToken"));
            byte[] key = DoorTokens.hex(str(r, "lockKey"));
            String version = str(r, "blackListVersion");
            JsonArray bl = new JsonArray();
            if (!version.equals(str(r, "deliveredBlackListVersion"))) {
                List<Integer> ids = new ArrayList<>();
                for (JsonElement id : r.getAsJsonArray("blackList")) ids.add(id.getAsInt());
                bl.add(b64(DoorTokens.makeBlacklist(key, version, ids)));
            }
            o.add("blackListPackage", bl);
            o.addProperty("blackListVersion", version);
            JsonArray pins = new JsonArray();
            JsonObject pin = r.getAsJsonObject("pinCodes");
            if (pin != null && !pin.has("delivered")) {
                List<String> codes = new ArrayList<>();
                for (JsonElement c : pin.getAsJsonArray("codes")) codes.add(c.getAsString());
                pins.add(b64(DoorTokens.makePinCodes(key, codes)));
                o.add("maintenanceId", pin.get("maintenanceId"));
            }
            o.add("maintenance", pins);
            o.add("tokens", e.getValue());
            list.add(o);
        }
        out.add("resources", list);
        return out;
    }

    private JsonArray schedules(String email) {
        JsonArray out = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("grants")) {
            JsonObject g = e.getAsJsonObject();
            int s = g.has("scheduleId") ? g.get("scheduleId").getAsInt() : 0, x = g.has("exceptionGroupId") ? g.get("exceptionGroupId").getAsInt() : 0;
            if (!email.equalsIgnoreCase(str(g, "email")) || (s == 0 && x == 0) || seen.contains(s + "/" + x)) continue;
            seen.add(s + "/" + x);
            JsonObject o = new JsonObject();
            o.addProperty("scheduleId", s);
            o.add("rules", s == 0 ? new JsonArray() : byId("schedules", "scheduleId", s).get("rules"));
            o.addProperty("exceptionGroupId", x);
            o.add("exceptionDays", x == 0 ? new JsonArray() : byId("exceptionGroups", "exceptionGroupId", x).get("exceptionDays"));
            out.add(o);
        }
        return out;
    }

    /** Rules of a schedule as {fromDay, toDay, fromMinute, toMinute}, Calendar day numbers. */
    private List<int[]> rules(int scheduleId) {
        List<int[]> out = new ArrayList<>();
        if (scheduleId == 0) return out;
        for (JsonElement e : byId("schedules", "scheduleId", scheduleId).getAsJsonArray("rules")) {
            out.add(new int[]{day(str(e, "fromDay")), day(str(e, "toDay")), minute(str(e, "fromTime")), minute(str(e, "toTime"))});
        }
        return out;
    }

    private void setTime(String email, String ref) throws Reply {
        JsonObject r = known(id(ref, false));
        if (!mayUse(email, r)) throw new Reply(403, error("Forbidden", "No access to the resource"));
        JsonObject out = new JsonObject();
        out.addProperty("setTime", b64(DoorTokens.makeSetTime(DoorTokens.hex(str(r, "lockKey")), System.currentTimeMillis())));
        throw ok(out);
    }

    private void maintenance(String email, JsonObject body) throws Reply {
        JsonObject r = known(str(body, "resourceId"));
        String serial = str(body, "serialNumber");
        if (!serial.isEmpty() && !serial.equals("null") && r.has("serialNumber")
                && !DoorTokens.hex(Base64.getDecoder().decode(serial)).equalsIgnoreCase(str(r, "serialNumber"))) {
            throw new Reply(410, error("Gone", "Invalid serial number"));
        }
        throw ok(record("maintenance", email, body));
    }

    private void pinStatus(String email, String rest, JsonObject body) throws Reply {
        String[] p = rest.split("/", 2);
        JsonObject r = known(id(p[1], true));
        JsonObject pin = r.getAsJsonObject("pinCodes");
        if (pin == null || pin.has("delivered") || !str(pin, "maintenanceId").equals(str(body, "maintenanceId"))) {
            throw new Reply(410, error("Gone", "No pending pin codes " + str(body, "maintenanceId")));
        }
        if (p[0].equals("delivered")) pin.addProperty("delivered", true);
        throw ok(record(p[0].equals("delivered") ? "pinDelivered" : "pinFailed", email, body));
    }

    private void deviceInfo(String email, JsonObject body) throws Reply {
        JsonObject r = known(str(body, "resourceId"));
        r.add("deviceInfo", body);
        record("deviceInfo", email, body);
        throw ok(body);
    }

    // ---------------------------------------------------------------- reservations

    private void reservation(String email, JsonObject user, String call, JsonObject body, Map<String, String> query, int account) throws Reply {
        long now = System.currentTimeMillis();
        if (account != 0 && !memberOf(user, account)) throw new Reply(403, error("Forbidden", "Not a member of account " + account));
        if (call.equals("GET /r1/listReservationLocations")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("locations")) {
                JsonObject loc = e.getAsJsonObject();
                if (!memberOf(user, loc.get("accountId").getAsInt())) continue;
                JsonObject o = new JsonObject();
                o.add("locationId", loc.get("locationId"));
                o.add("locationName", loc.get("locationName"));
                o.addProperty("address", str(loc, "streetAddress") + ", " + str(loc, "city"));
                o.add("accountId", loc.get("accountId"));
                o.add("categoryTitle", loc.get("categoryTitle"));
                o.add("lat", loc.get("latitude"));
                o.add("long", loc.get("longitude"));
                int[] total = new int[2];
                o.add("floors", counted(loc, "floors", "floorId", total, now));
                o.add("categories", counted(loc, "categories", "categoryId", new int[2], now));
                o.addProperty("free", total[0]);
                o.addProperty("reserved", total[1]);
                out.add(o);
            }
            throw ok(out);
        }
        if (call.equals("GET /r1/findResources")) {
            int loc = Integer.parseInt(query.get("locationId"));
            String key = query.containsKey("floorId") ? "floorId" : "categoryId";
            int value = Integer.parseInt(query.containsKey("floorId") ? query.get("floorId") : query.get("categorySetId"));
            JsonArray out = new JsonArray();
            for (JsonObject r : resources.values()) {
                if (!reservable(r) || r.get("locationId").getAsInt() != loc || r.get(key).getAsInt() != value) continue;
                out.add(reservableResource(email, r, now));
            }
            throw ok(out);
        }
        if (call.equals("GET /r1/currentReservation")) {
            JsonArray out = new JsonArray();
            SimpleDateFormat iso = iso();
            for (JsonObject v : reservations) {
                if (!email.equals(str(v, "email")) || !active(v, now) || str(v, "status").equals("PENDING")) continue;
                JsonObject r = resources.get(str(v, "resourceId")), loc = location(r.get("locationId").getAsInt()), acc = account(loc.get("accountId").getAsInt());
                JsonObject o = new JsonObject();
                o.add("resourceId", r.get("resourceId"));
                o.add("macAddress", r.get("macAddress"));
                o.add("description", r.get("description"));
                o.addProperty("streetAddress", str(loc, "streetAddress"));
                o.add("locationId", loc.get("locationId"));
                o.add("locationName", loc.get("locationName"));
                o.add("accountId", acc.get("id"));
                o.add("accountName", acc.get("accountName"));
                o.add("floor", r.get("floor"));
                o.add("doorId", r.get("doorId"));
                o.add("latitude", loc.get("latitude"));
                o.add("longitude", loc.get("longitude"));
                o.add("operationMode", r.get("operationMode"));
                o.add("reservationReleaseTime", v.has("releaseTime") ? new com.google.gson.JsonPrimitive(iso.format(new Date(v.get("releaseTime").getAsLong()))) : JsonNull.INSTANCE);
                o.add("serialNumber", r.get("serialNumber"));
                o.add("token", v.get("token"));
                o.addProperty("startTime", iso.format(new Date(v.get("start").getAsLong())));
                o.addProperty("endTime", iso.format(new Date(v.get("end").getAsLong())));
                out.add(o);
            }
            throw ok(out);
        }
        JsonObject r = known(str(body, "resourceId"));
        if (call.equals("POST /r1/reserve")) {
            if (!reservable(r) || !memberOf(user, location(r.get("locationId").getAsInt()).get("accountId").getAsInt())) {
                throw new Reply(403, error("Forbidden", "Resource cannot be reserved"));
            }
            long start = Math.max(now, body.get("startTime").getAsLong()), end = body.get("endTime").getAsLong();
            if (end <= start) throw new Reply(400, error("BadRequest", "The reservation window has ended"));
            for (JsonObject v : reservations) {
                if (str(v, "resourceId").equals(str(r, "resourceId")) && active(v, now)
                        && v.get("start").getAsLong() < end && start < v.get("end").getAsLong()) {
                    throw new Reply(400, error("Conflict", "Resource is already reserved"));
                }
            }
            JsonObject v = new JsonObject();
            v.addProperty("reservationId", nextReservation++);
            v.addProperty("email", email);
            v.addProperty("resourceId", str(r, "resourceId"));
            v.addProperty("start", start);
            v.addProperty("end", end);
            v.addProperty("status", "PENDING");
            v.addProperty("token", b64(DoorTokens.makeToken(DoorTokens.hex(str(r, "lockKey")), 100000 + v.get("reservationId").getAsInt(),
                    DoorTokens.hex(str(r, "resourceId")), start, end, null, 0, deviceKeys.get(email))));
            reservations.add(v);
            JsonObject out = new JsonObject();
            out.add("reservationId", v.get("reservationId"));
            out.add("resourceId", r.get("resourceId"));
            out.add("accessToken", v.get("token"));
            out.addProperty("startTime", start / 1000);
            out.addProperty("endTime", end / 1000);
            out.addProperty("status", "PENDING");
            throw ok(out);
        }
        JsonObject v = null;
        for (JsonObject c : reservations) {
            if (email.equals(str(c, "email")) && str(c, "resourceId").equals(str(r, "resourceId")) && active(c, now)) v = c;
        }
        if (call.equals("PUT /r1/updateResourceStatus")) {
            r.addProperty("lastReportedStatus", str(body, "status"));
            throw ok(record("reservationStatus", email, body));
        }
        if (v == null) throw new Reply(404, error("NotFound", "No reservation on the resource"));
        if (call.equals("POST /r1/confirmReservation")) {
            v.addProperty("status", body.get("success").getAsBoolean() ? "CONFIRMED" : "CANCELLED");
            throw ok(new JsonObject());
        }
        if (call.equals("POST /r1/freeReservation")) {
            long release = now + seed.get("releaseMinutes").getAsLong() * 60000L;
            v.addProperty("status", "RELEASING");
            v.addProperty("releaseTime", release);
            throw ok("\"" + iso().format(new Date(release)) + "\"");
        }
        if (call.equals("POST /r1/continueReservation")) {
            v.addProperty("status", "CONFIRMED");
            v.remove("releaseTime");
            throw ok(new JsonObject());
        }
    }

    private JsonArray counted(JsonObject loc, String listName, String key, int[] total, long now) {
        JsonArray out = new JsonArray();
        for (JsonElement e : loc.getAsJsonArray(listName)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            int free = 0, reserved = 0;
            for (JsonObject r : resources.values()) {
                if (!reservable(r) || r.get("locationId").getAsInt() != loc.get("locationId").getAsInt() || r.get(key).getAsInt() != o.get("id").getAsInt()) continue;
                if (reservationOf(r, now) == null) free++;
                else reserved++;
            }
            o.addProperty("free", free);
            o.addProperty("reserved", reserved);
            total[0] += free;
            total[1] += reserved;
            out.add(o);
        }
        return out;
    }

    private JsonObject reservableResource(String email, JsonObject r, long now) {
        JsonObject loc = location(r.get("locationId").getAsInt());
        JsonObject o = new JsonObject();
        o.add("resourceId", r.get("resourceId"));
        o.add("name", r.get("description"));
        o.add("description", r.get("description"));
        o.add("macAddress", r.get("macAddress"));
        o.add("serialNumber", r.get("serialNumber"));
        o.add("locationName", loc.get("locationName"));
        o.addProperty("locationAddress", str(loc, "streetAddress") + ", " + str(loc, "city"));
        o.add("latitude", loc.get("latitude"));
        o.add("longitude", loc.get("longitude"));
        o.add("operationMode", r.get("operationMode"));
        JsonObject v = reservationOf(r, now);
        o.addProperty("reserved", v != null);
        o.add("reservationTime", v == null ? JsonNull.INSTANCE : v.get("start"));
        o.add("reservationReleaseTime", v == null || !v.has("releaseTime") ? JsonNull.INSTANCE : v.get("releaseTime"));
        if (v != null && email.equals(str(v, "email"))) {
            o.add("startTime", v.get("start"));
            o.add("endTime", v.get("end"));
            o.add("accessToken", v.get("token"));
        }
        return o;
    }

    private JsonObject reservationOf(JsonObject r, long now) {
        for (JsonObject v : reservations) if (str(v, "resourceId").equals(str(r, "resourceId")) && active(v, now)) return v;
        return null;
    }

    private static boolean active(JsonObject v, long now) {
        return !str(v, "status").equals("CANCELLED") && v.get("end").getAsLong() > now
                && (!v.has("releaseTime") || v.get("releaseTime").getAsLong() > now);
    }

    private static boolean reservable(JsonObject r) {
        return r.has("reservable") && r.get("reservable").getAsBoolean();
    }

    // ---------------------------------------------------------------- installation and updates

    private void installationList(JsonObject user, int account) throws Reply {
        requireRole(user, account, "ROLE_INSTALLER");
        JsonArray list = new JsonArray();
        for (JsonObject q : requests.values()) {
            if (q.get("accountId").getAsInt() != account || str(q, "installationStatus").equals("INSTALLED")) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "serialNumber", "additionalInfo", "firmware", "doorId", "doorPositionDescription",
                    "installationRequestMessage", "installationStatus", "manufacturer", "modelInfo"}) o.add(k, q.get(k));
            o.addProperty("resourceId", Base64.getEncoder().encodeToString(str(q, "resourceId").getBytes(StandardCharsets.US_ASCII)));
            o.add("accountName", account(account).get("accountName"));
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("installationRequests", list);
        throw ok(out);
    }

    private void newResource(JsonObject user, int account, JsonObject body) throws Reply {
        requireRole(user, account, "ROLE_INSTALLER");
        JsonObject q = requests.get(body.get("installationRequestId").getAsInt());
        if (q == null || q.get("accountId").getAsInt() != account) throw new Reply(404, error("NotFound", "Installation request not found"));
        String serial = DoorTokens.hex(Base64.getDecoder().decode(str(body, "serialnumber")));
        for (JsonObject r : resources.values()) {
            if (serial.equalsIgnoreCase(str(r, "serialNumber"))) {
                String m = str(r, "resourceId").equals(str(q, "resourceId")) ? "Serial number is already used by other resource"
                        : "Serial number " + str(body, "serialnumber") + " is already used by other resource";
                throw new Reply(400, error("ResourceException", m));
            }
        }
        byte[] key = DoorTokens.random(16), rid = DoorTokens.hex(str(q, "resourceId"));
        long now = System.currentTimeMillis();
        q.addProperty("installationStatus", "IN_PROGRESS");
        q.addProperty("lockKey", DoorTokens.hex(key));
        q.addProperty("serialNumber", serial);
        q.addProperty("macAddress", str(body, "macAddress").replace(":", "").toUpperCase());
        JsonObject out = new JsonObject();
        out.addProperty("keyUpdate", b64(DoorTokens.makeKeyUpdate(DoorTokens.hex(seed.get("factoryKey").getAsString()), rid, key)));
        out.addProperty("setTime", b64(DoorTokens.makeSetTime(key, now)));
        out.addProperty("testToken", b64(DoorTokens.makeToken(key, 900000 + q.get("id").getAsInt(), rid, now - 60000, now + 3600000, null, 1, null)));
        out.addProperty("desfireConfiguration", b64(DoorTokens.makeConfig(key, DoorTokens.DESFIRE, str(q, "desfireConfiguration"))));
        out.addProperty("resourceConfig", b64(DoorTokens.makeConfig(key, DoorTokens.RESOURCE_CONFIG, str(q, "resourceConfiguration"))));
        out.addProperty("bleConfig", b64(DoorTokens.makeConfig(key, DoorTokens.BLE_CONFIG, str(q, "bleConfiguration"))));
        throw ok(out);
    }

    private void resourceComplete(JsonObject user, int account, JsonObject body) throws Reply {
        requireRole(user, account, "ROLE_INSTALLER");
        JsonObject q = requests.get(body.get("installationRequestId").getAsInt());
        if (q == null || !q.has("lockKey")) throw new Reply(404, error("NotFound", "No installation in progress"));
        boolean success = body.get("success").getAsBoolean();
        q.addProperty("installationStatus", success ? "INSTALLED" : "FAILED");
        q.addProperty("resultMsg", str(body, "resultMsg"));
        if (success) {
            JsonObject r = new JsonObject();
            for (String k : new String[]{"resourceId", "macAddress", "serialNumber", "lockKey", "doorId", "additionalInfo", "locationId", "floor"}) r.add(k, q.get(k));
            r.addProperty("resourceId", str(q, "resourceId").toLowerCase());
            r.add("description", q.get("doorPositionDescription"));
            r.addProperty("keyProvider", "OBLENEX");
            r.addProperty("operationMode", "NORMAL");
            r.addProperty("softToken", false);
            r.addProperty("blackListVersion", "0");
            r.add("blackList", new JsonArray());
            resources.put(str(r, "resourceId"), r);
        }
        throw ok(new JsonObject());
    }

    private void updateLocations(JsonObject user, int account) throws Reply {
        requireRole(user, account, "ROLE_ADMIN");
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("locations")) {
            JsonObject loc = e.getAsJsonObject();
            if (loc.get("accountId").getAsInt() != account) continue;
            int pending = 0;
            for (JsonObject t : tickets.values()) {
                if (t.get("locationId").getAsInt() == loc.get("locationId").getAsInt() && str(t, "status").equals("PENDING")) pending++;
            }
            JsonObject o = new JsonObject();
            for (String k : new String[]{"locationId", "locationName", "streetAddress", "city", "country", "latitude", "longitude", "zipCode"}) o.add(k, loc.get(k));
            o.addProperty("pendingUpdates", pending);
            out.add(o);
        }
        throw ok(out);
    }

    private void updateList(JsonObject user, int account, Map<String, String> query) throws Reply {
        requireRole(user, account, "ROLE_ADMIN");
        int loc = Integer.parseInt(query.get("locationId"));
        JsonArray out = new JsonArray();
        for (JsonObject t : tickets.values()) {
            JsonObject r = resources.get(str(t, "resourceId"));
            if (t.get("locationId").getAsInt() != loc || r == null) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "locationId", "resourceId", "status", "changes", "doorPositionDescription"}) o.add(k, t.get(k));
            for (String k : new String[]{"macAddress", "serialNumber", "modelInfo", "firmwareInfo", "doorId", "description", "manufacturer"}) o.add(k, r.get(k));
            out.add(o);
        }
        throw ok(out);
    }

    private void configurationUpdate(String email, String ref) throws Reply {
        long id = Long.parseLong(ref);
        JsonObject t = tickets.get(id);
        if (t == null) throw new Reply(404, error("NotFound", "Ticket not found with id :" + id));
        JsonObject r = known(str(t, "resourceId"));
        if (!mayUse(email, r)) throw new Reply(403, error("Forbidden", "No access to the resource"));
        byte[] key = DoorTokens.hex(str(r, "lockKey"));
        long now = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        JsonArray parts = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("resourceConfigs")) {
            JsonObject p = new JsonObject();
            p.add("id", e.getAsJsonObject().get("id"));
            p.add("orderNr", e.getAsJsonObject().get("orderNr"));
            p.addProperty("configTLV", b64(DoorTokens.makeConfig(key, DoorTokens.RESOURCE_CONFIG, str(e, "settings"))));
            parts.add(p);
        }
        out.add("resourceConfigs", parts);
        out.addProperty("resourceConfig", t.has("resourceConfiguration") ? b64(DoorTokens.makeConfig(key, DoorTokens.RESOURCE_CONFIG, str(t, "resourceConfiguration"))) : "null");
        out.addProperty("bleConfig", t.has("bleConfiguration") ? b64(DoorTokens.makeConfig(key, DoorTokens.BLE_CONFIG, str(t, "bleConfiguration"))) : "");
        out.addProperty("desfireConfiguration", t.has("desfireConfiguration") ? b64(DoorTokens.makeConfig(key, DoorTokens.DESFIRE, str(t, "desfireConfiguration"))) : "");
        out.addProperty("setTime", b64(DoorTokens.makeSetTime(key, now)));
        out.addProperty("testToken", b64(DoorTokens.makeToken(key, 800000 + (int) id, DoorTokens.hex(str(r, "resourceId")), now - 60000, now + 3600000, null, 1, null)));
        throw ok(out);
    }

    // ---------------------------------------------------------------- helpers

    private boolean mayUse(String email, JsonObject r) {
        for (JsonElement e : seed.getAsJsonArray("grants")) {
            if (email.equalsIgnoreCase(str(e, "email")) && str(r, "resourceId").equals(str(e, "resourceId"))) return true;
        }
        for (JsonObject v : reservations) {
            if (email.equals(str(v, "email")) && str(v, "resourceId").equals(str(r, "resourceId")) && active(v, System.currentTimeMillis())) return true;
        }
        JsonObject loc = location(r.get("locationId").getAsInt());
        return hasRole(users.get(email), loc.get("accountId").getAsInt(), "ROLE_ADMIN");
    }

    private void requireRole(JsonObject user, int account, String role) throws Reply {
        if (!hasRole(user, account, role)) throw new Reply(403, error("Forbidden", role + " required in account " + account));
    }

    private static boolean hasRole(JsonObject user, int account, String role) {
        for (JsonElement m : user.getAsJsonArray("memberships")) {
            if (m.getAsJsonObject().get("accountId").getAsInt() == account && role.equals(str(m, "role"))) return true;
        }
        return false;
    }

    private static boolean memberOf(JsonObject user, int account) {
        for (JsonElement m : user.getAsJsonArray("memberships")) if (m.getAsJsonObject().get("accountId").getAsInt() == account) return true;
        return false;
    }

    private static String primaryRole(JsonObject user) {
        return str(user.getAsJsonArray("memberships").get(0), "role");
    }

    private static String roleName(String role) {
        return role.substring(5, 6) + role.substring(6).toLowerCase();
    }

    /** A resource by id (hex, or Base64 as the library stores it); 404 when there is none. */
    private JsonObject known(String id) throws Reply {
        JsonObject r = resources.get(id.toLowerCase());
        if (r == null) throw new Reply(404, error("NotFound", "Resource not found: " + id));
        return r;
    }

    /** A resource id from a URL path segment: hex, or (base64) Base64 with "+/" sent as "-_". */
    private static String id(String segment, boolean base64) {
        try {
            String s = URLDecoder.decode(segment, "UTF-8");
            return base64 ? DoorTokens.hex(Base64.getDecoder().decode(s.replace('-', '+').replace('_', '/'))) : s;
        } catch (Exception e) {
            return segment;
        }
    }

    private JsonObject account(int id) {
        return byId("accounts", "id", id);
    }

    private JsonObject location(int id) {
        return byId("locations", "locationId", id);
    }

    private JsonObject byId(String list, String key, int id) {
        for (JsonElement e : seed.getAsJsonArray(list)) if (e.getAsJsonObject().get(key).getAsInt() == id) return e.getAsJsonObject();
        throw new IllegalArgumentException(list + " has no " + key + " " + id);
    }

    private JsonObject record(String kind, String email, JsonObject body) {
        JsonObject r = body.deepCopy();
        r.addProperty("kind", kind);
        r.addProperty("user", email);
        r.addProperty("time", System.currentTimeMillis());
        records.add(r);
        return new JsonObject();
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static JsonObject error(String exception, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("exception", exception);
        o.addProperty("message", message);
        return o;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    /** "now", "now+30d", "now-2h", "now+15m" (from when the server was seeded), an ISO instant or epoch milliseconds. */
    private long time(String s) {
        long now = seededAt;
        if (s.equals("now")) return now;
        if (s.startsWith("now")) {
            long n = Long.parseLong(s.substring(4, s.length() - 1)) * (s.charAt(3) == '-' ? -1 : 1);
            char unit = s.charAt(s.length() - 1);
            return now + n * (unit == 'd' ? 86400000L : unit == 'h' ? 3600000L : 60000L);
        }
        return s.matches("\\d+") ? Long.parseLong(s) : Instant.parse(s).toEpochMilli();
    }

    private static int day(String name) {
        String[] days = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
        for (int i = 0; i < days.length; i++) if (days[i].equalsIgnoreCase(name)) return i + Calendar.SUNDAY;
        return 0;
    }

    private static int minute(String hhmmss) {
        String[] p = hhmmss.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static JsonObject claims(String jwt) {
        try {
            String[] p = jwt.split("\\.");
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[1].replace('+', '-').replace('/', '_').replace("=", "")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] hmac256(String data) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
