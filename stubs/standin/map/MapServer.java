/*
 * Stands in for the indoor-map SDK's servers (com.fenrelio.sdk: SdkConfig's meta data, map data and
 * style, route data, positioning beacons and NDD, EID, offline bundle, telemetry, live and asset
 * gateway URIs). Plain HTTP on 127.0.0.1:18082, and the same over HTTPS on 127.0.0.1:443 (the meta
 * data and beacon addresses the app sets in code, https://meta2.eu.fenrelio.net/… and
 * https://beacons2.eu.fenrelio.net/, whose names stubs/standin/hosts maps here) with the stand-ins'
 * certificate, trusted in this JVM (standin.Tls); its port is -Dstandin.map.httpsPort. Seeded from map-seed.json
 * beside this file. Requests are told apart by the end of their path, so any base path the config gives works:
 *
 *   .../buildings, .../pois, .../assets    meta data: GeoJSON FeatureCollections of the buildings
 *                                          (with floors), points of interest and beacons; filtered by
 *                                          building, tags_any, tags_all, lat+lon+radius, bbox
 *                                          (north,south,west,east) and assetTrackingIds
 *   ...style..., ....json under a style    the Mapbox style: GeoJSON sources on this server
 *                                          (building_outline, floors, pois) and their layers
 *   .../map/geojson/{building_outline|floors|pois}   the style's GeoJSON data
 *   .../rssi_corrections.json              RSSI corrections (none)
 *   .../all_routes                         the route database (the buildings' levels; the stand-in
 *                                          engine routes straight, see internal.jni.NativeDirections)
 *   .../u:…, .../e:…                       a beacon file: the beacon's building and use
 *   .../{building}.ndd                     a building's positioning data: its beacons' places
 *   .../{building}_{yyyyMMdd}T000000Z.zip  a building's EID file from that day: {building}.sqlite
 *                                          (JSON here) giving each of its beacons an EID (see
 *                                          internal.jni.indoorguide)
 *   .../lists, .../capture                 telemetry: beacon lists; captured events are kept
 *   .../login, logout, keep-alive, locations, sdk-data   live: sessions, users' last locations
 *   .../calculate/binary                   asset gateway: keeps the raw data posted
 *   .../sp_offline_data.sff                the offline bundle: a zip of manifest.json and the meta
 *                                          data, route database, NDD files and RSSI corrections above,
 *                                          listed with their URLs under the default config's paths
 * Vector tiles, sprites and fonts are not held: 204 for tiles, else 404.
 * Every 200 carries an ETag; a matching If-None-Match gets 304. The paths asked are kept, in order.
 *
 *   MapServer server = MapServer.start();   // or start(seed, port)
 *   server.captured();                      // telemetry the SDK sent
 *   server.stop();
 */
package standin.map;

import standin.Tls;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


public final class MapServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18082;
    public static final int HTTPS_PORT = Integer.getInteger("standin.map.httpsPort", 443);
    /** The names the app's and the SDK's addresses use; the certificate is made for them. */
    public static final String SEED_RESOURCE = "standin/map/map-seed.json";

    private static MapServer running;

    private final JsonObject seed;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "map-standin");
        t.setDaemon(true);
        return t;
    });
    private final List<JsonObject> captured = new CopyOnWriteArrayList<>();
    private final List<JsonObject> gatewayData = new CopyOnWriteArrayList<>();
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /** Live: session id by user id, and each user's last location feature. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> liveLocations = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> liveGroups = new ConcurrentHashMap<>();

    /** Starts the server with the seed file on the fixed port, or returns the one already running. */
    public static synchronized MapServer start() { return running != null ? running : start(loadSeed(), PORT); }

    /** Starts a fresh server (stopping one already running) with this seed and port. */
    public static synchronized MapServer start(JsonObject seed, int port) {
        if (running != null) {
            running.stop();
        }
        try {
            running = new MapServer(seed, port);
        } catch (IOException e) {
            throw new IllegalStateException("map server stand-in cannot listen on " + HOST + ":" + port, e);
        }
        return running;
    }

    /** The seed from the class path, else from stubs/ in the project directory (or -Dstandin.map.seed). */
    public static JsonObject loadSeed() {
        String override = System.getProperty("standin.map.seed");
        if (override != null) {
            return readSeed(Paths.get(override));
        }
        InputStream in = MapServer.class.getClassLoader().getResourceAsStream(SEED_RESOURCE);
        if (in != null) {
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return readSeed(Paths.get(System.getProperty("user.dir"), "stubs", SEED_RESOURCE));
    }

    public static JsonObject readSeed(Path path) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("map seed not readable: " + path, e);
        }
    }

    private MapServer(JsonObject seed, int port) throws IOException {
        this.seed = seed;
        http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        https.setExecutor(executor);
        https.createContext("/", this::handle);
        https.start();
    }

    public synchronized void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        if (running == this) {
            running = null;
        }
    }

    public String baseUrl() { return "http://" + HOST + ":" + http.getAddress().getPort(); }

    /** Telemetry events the SDK has posted to .../capture, in order. */
    public List<JsonObject> captured() { return new ArrayList<>(captured); }

    /** Live users' last locations (GeoJSON features) by user id. */
    public Map<String, JsonObject> liveLocations() { return new HashMap<>(liveLocations); }

    /** The request paths received, in order. */
    public List<String> paths() { return new ArrayList<>(paths); }

    /** Raw data posted to the asset gateway. */
    public List<JsonObject> gatewayData() { return new ArrayList<>(gatewayData); }

    // -- dispatch --

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(JsonElement body) { return new Reply(200, "application/json", body.toString()); }

    private static Reply status(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return new Reply(status, "application/json", status == 204 ? null : error.toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            paths.add(path);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            reply = route(exchange, path, query, body);
        } catch (RuntimeException e) {
            reply = status(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.body;
        if (reply.status == 200) {
            String etag = "\"" + etag(bytes) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                reply = new Reply(304, reply.type, new byte[0]);
                bytes = reply.body;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
        boolean empty = bytes.length == 0 || reply.status == 204 || reply.status == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange, String path, Map<String, String> query, String body) {
        String[] parts = path.split("/");
        String last = parts.length == 0 ? "" : parts[parts.length - 1];
        String method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + (host != null ? host : HOST + ":" + http.getAddress().getPort());
        if (path.contains("/map/geojson/")) {
            return geojson(last);
        }
        switch (last) {
            case "buildings":
                return json(filter(buildingFeatures(), query));
            case "pois":
                return json(filter(poiFeatures(), query));
            case "assets":
                return json(filter(assetFeatures(), query));
            case "rssi_corrections.json":
                return json(new JsonObject());
            case "all_routes":
                return json(routes());
            case "lists":
                return json(telemetryLists());
            case "capture":
                return capture(body);
            case "login":
                return login(body);
            case "logout":
                return logout(body);
            case "keep-alive":
                return keepAlive(exchange, body);
            case "locations":
                return "POST".equals(method) ? postLocation(exchange, body) : json(users(query.get("groups")));
            case "sdk-data":
                return json(users(query.get("groups")));
            case "binary":
                return gateway(body);
            case "sp_offline_data.sff":
                return offlineBundle(base);
            default:
                break;
        }
        if (last.startsWith("u:") || last.startsWith("e:") || last.startsWith("i:")) {
            return beaconFile(last);
        }
        if (last.matches(".+_\\d{8}T000000Z\\.zip")) {
            return eidFile(last.substring(0, last.lastIndexOf('_')), last.substring(last.lastIndexOf('_') + 1, last.length() - 4));
        }
        if (last.endsWith(".ndd")) {
            return ndd(last.substring(0, last.length() - 4));
        }
        if (path.contains("vector-tiles") || path.contains("world-tiles")) {
            return status(204, "no tile");
        }
        if (path.contains("style") && !path.contains("sprite") && !path.contains("font")) {
            return json(style(base));
        }
        return status(404, "not found: " + path);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String etag(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                s.append(String.format(Locale.US, "%02x", digest[i]));
            }
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // -- seed access --

    private List<JsonObject> list(String key) {
        List<JsonObject> items = new ArrayList<>();
        if (seed.has(key)) {
            for (JsonElement e : seed.getAsJsonArray(key)) {
                items.add(e.getAsJsonObject());
            }
        }
        return items;
    }

    private JsonObject building(String ref) {
        for (JsonObject b : list("buildings")) {
            if (b.get("ref").getAsString().equals(ref)) {
                return b;
            }
        }
        return null;
    }

    private static JsonObject point(JsonArray lonlat) {
        JsonObject point = new JsonObject();
        point.addProperty("type", "Point");
        point.add("coordinates", lonlat.deepCopy());
        return point;
    }

    private static JsonObject polygon(JsonArray ring) {
        JsonObject polygon = new JsonObject();
        polygon.addProperty("type", "Polygon");
        JsonArray rings = new JsonArray();
        rings.add(ring.deepCopy());
        polygon.add("coordinates", rings);
        return polygon;
    }

    private static JsonObject feature(String id, JsonObject geometry, JsonObject properties) {
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.addProperty("id", id);
        feature.add("geometry", geometry);
        feature.add("properties", properties);
        return feature;
    }

    private static String joined(JsonArray floors, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement f : floors) {
            values.add(f.getAsJsonObject().get(key).getAsString());
        }
        return String.join(",", values);
    }

    // -- meta data --

    private JsonObject floorFeature(JsonObject b, JsonObject floor) {
        String ref = b.get("ref").getAsString();
        JsonObject p = new JsonObject();
        p.addProperty("subType", "floor");
        p.addProperty("title", floor.get("name").getAsString());
        p.addProperty("buildingRef", ref);
        p.addProperty("layerIndex", floor.get("index").getAsInt());
        p.add("point", point(b.getAsJsonArray("point")));
        return feature(ref + "-" + floor.get("index").getAsInt(), polygon(b.getAsJsonArray("outline")), p);
    }

    private List<JsonObject> buildingFeatures() {
        List<JsonObject> features = new ArrayList<>();
        for (JsonObject b : list("buildings")) {
            String ref = b.get("ref").getAsString();
            JsonArray floors = b.getAsJsonArray("floors");
            JsonObject p = new JsonObject();
            p.addProperty("subType", "building");
            p.addProperty("title", b.get("title").getAsString());
            p.addProperty("buildingRef", ref);
            p.add("tags", b.getAsJsonArray("tags").deepCopy());
            p.add("keywords", new JsonArray());
            p.addProperty("floorIndexList", joined(floors, "index"));
            p.addProperty("floorNameList", joined(floors, "name"));
            p.addProperty("floorDefaultIndex", String.valueOf(b.get("defaultFloor").getAsInt()));
            p.addProperty("naturalOrientation", b.has("naturalOrientation") ? b.get("naturalOrientation").getAsDouble() : 0);
            p.add("point", point(b.getAsJsonArray("point")));
            p.add("center", point(b.getAsJsonArray("point")));
            JsonArray floorFeatures = new JsonArray();
            for (JsonElement f : floors) {
                floorFeatures.add(floorFeature(b, f.getAsJsonObject()));
            }
            p.add("floors", floorFeatures);
            features.add(feature(ref, polygon(b.getAsJsonArray("outline")), p));
        }
        return features;
    }

    private List<JsonObject> poiFeatures() {
        List<JsonObject> features = new ArrayList<>();
        for (JsonObject poi : list("points")) {
            JsonObject p = new JsonObject();
            p.addProperty("subType", poi.get("subType").getAsString());
            p.addProperty("title", poi.get("title").getAsString());
            p.addProperty("buildingRef", poi.get("building").getAsString());
            p.addProperty("layerIndex", poi.get("floor").getAsInt());
            p.addProperty("localRef", poi.get("localRef").getAsString());
            p.add("tags", poi.getAsJsonArray("tags").deepCopy());
            p.add("keywords", poi.has("keywords") ? poi.getAsJsonArray("keywords").deepCopy() : new JsonArray());
            p.addProperty("css_class", poi.get("subType").getAsString());
            features.add(feature(poi.get("id").getAsString(), point(poi.getAsJsonArray("lonlat")), p));
        }
        return features;
    }

    private List<JsonObject> assetFeatures() {
        List<JsonObject> features = new ArrayList<>();
        for (JsonObject beacon : list("beacons")) {
            JsonObject p = new JsonObject();
            p.addProperty("subType", "beacon");
            p.addProperty("title", beacon.get("id").getAsString());
            p.addProperty("buildingRef", beacon.get("building").getAsString());
            p.addProperty("layerIndex", beacon.get("floor").getAsInt());
            p.addProperty("assetTrackingId", beacon.has("assetTrackingId") ? beacon.get("assetTrackingId").getAsString() : beacon.get("id").getAsString());
            p.addProperty("rssi1m", beacon.get("rssi1m").getAsInt());
            p.add("tags", new JsonArray());
            features.add(feature(beacon.get("id").getAsString(), point(beacon.getAsJsonArray("lonlat")), p));
        }
        return features;
    }

    private static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** A feature's place: its point property, else its Point geometry. */
    private static double[] place(JsonObject feature) {
        JsonObject p = feature.getAsJsonObject("properties");
        JsonObject geometry = p.has("point") ? p.getAsJsonObject("point") : feature.getAsJsonObject("geometry");
        JsonArray c = geometry.getAsJsonArray("coordinates");
        return new double[]{c.get(1).getAsDouble(), c.get(0).getAsDouble()};
    }

    private static List<String> strings(JsonArray array) {
        List<String> values = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                values.add(e.getAsString());
            }
        }
        return values;
    }

    private static List<String> csv(String value) {
        return value == null || value.isEmpty() ? null : Arrays.asList(value.split(","));
    }

    /** The features that pass every filter given in the query. */
    private static JsonObject filter(List<JsonObject> features, Map<String, String> query) {
        String building = query.get("building");
        List<String> any = csv(query.get("tags_any"));
        List<String> all = csv(query.get("tags_all"));
        List<String> assets = csv(query.get("assetTrackingIds"));
        List<String> bbox = csv(query.get("bbox"));
        JsonArray result = new JsonArray();
        for (JsonObject feature : features) {
            JsonObject p = feature.getAsJsonObject("properties");
            List<String> tags = strings(p.getAsJsonArray("tags"));
            double[] at = place(feature);
            if (building != null && !building.equals(p.get("buildingRef").getAsString())) {
                continue;
            }
            if (any != null && any.stream().noneMatch(tags::contains)) {
                continue;
            }
            if (all != null && !tags.containsAll(all)) {
                continue;
            }
            if (assets != null && !(p.has("assetTrackingId") && assets.contains(p.get("assetTrackingId").getAsString()))) {
                continue;
            }
            if (query.containsKey("lat") && query.containsKey("lon") && query.containsKey("radius")
                    && distanceM(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), at[0], at[1])
                    > Double.parseDouble(query.get("radius"))) {
                continue;
            }
            if (bbox != null && bbox.size() == 4 && !(at[0] <= Double.parseDouble(bbox.get(0)) && at[0] >= Double.parseDouble(bbox.get(1))
                    && at[1] >= Double.parseDouble(bbox.get(2)) && at[1] <= Double.parseDouble(bbox.get(3)))) {
                continue;
            }
            result.add(feature);
        }
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", result);
        return collection;
    }

    // -- map style and its data --

    private static JsonObject collection(List<JsonObject> features) {
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        JsonArray array = new JsonArray();
        features.forEach(array::add);
        collection.add("features", array);
        return collection;
    }

    private Reply geojson(String name) {
        List<JsonObject> features = new ArrayList<>();
        switch (name) {
            case "building_outline":
                for (JsonObject b : list("buildings")) {
                    JsonArray floors = b.getAsJsonArray("floors");
                    JsonObject p = new JsonObject();
                    p.addProperty("subType", "building_outline");
                    p.addProperty("buildingRef", b.get("ref").getAsString());
                    p.addProperty("title", b.get("title").getAsString());
                    p.addProperty("floorIndexList", joined(floors, "index"));
                    p.addProperty("floorNameList", joined(floors, "name"));
                    p.addProperty("floorDefaultIndex", String.valueOf(b.get("defaultFloor").getAsInt()));
                    features.add(feature(b.get("ref").getAsString() + "-outline", polygon(b.getAsJsonArray("outline")), p));
                }
                break;
            case "floors":
                for (JsonObject b : list("buildings")) {
                    for (JsonElement f : b.getAsJsonArray("floors")) {
                        features.add(floorFeature(b, f.getAsJsonObject()));
                    }
                }
                break;
            case "pois":
                features.addAll(poiFeatures());
                break;
            default:
                return status(404, "no such data: " + name);
        }
        return json(collection(features));
    }

    private static JsonArray floorFilter() {
        return JsonParser.parseString("[\"all\", [\"==\", \"buildingRef\", \"\"], [\"==\", \"layerIndex\", 0]]").getAsJsonArray();
    }

    /** The style: the buildings' outlines, the floor of the chosen building and its points. */
    private JsonObject style(String base) {
        JsonObject style = new JsonObject();
        style.addProperty("version", 8);
        style.addProperty("name", "Indoor map stand-in");
        List<JsonObject> buildings = list("buildings");
        if (!buildings.isEmpty()) {
            style.add("center", buildings.get(0).getAsJsonArray("point").deepCopy());
        }
        style.addProperty("zoom", 16);
        JsonObject sources = new JsonObject();
        for (String name : new String[]{"building_outline", "floors", "pois"}) {
            JsonObject source = new JsonObject();
            source.addProperty("type", "geojson");
            source.addProperty("data", base + "/map/geojson/" + name);
            sources.add(name, source);
        }
        style.add("sources", sources);
        JsonArray layers = new JsonArray();
        layers.add(JsonParser.parseString("{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#eeece6\"}}"));
        layers.add(JsonParser.parseString("{\"id\":\"building_outline\",\"type\":\"fill\",\"source\":\"building_outline\","
                + "\"paint\":{\"fill-color\":\"#cfc8ba\",\"fill-outline-color\":\"#7d7566\"}}"));
        JsonObject floor = JsonParser.parseString("{\"id\":\"Floor\",\"type\":\"fill\",\"source\":\"floors\","
                + "\"paint\":{\"fill-color\":\"#ffffff\",\"fill-outline-color\":\"#5b5346\"}}").getAsJsonObject();
        floor.add("filter", floorFilter());
        layers.add(floor);
        JsonObject pois = JsonParser.parseString("{\"id\":\"poi\",\"type\":\"symbol\",\"source\":\"pois\","
                + "\"layout\":{\"text-field\":[\"get\",\"title\"],\"text-size\":12},\"paint\":{\"text-color\":\"#202020\"}}").getAsJsonObject();
        pois.add("filter", floorFilter());
        layers.add(pois);
        style.add("layers", layers);
        return style;
    }

    // -- routes and positioning --

    private JsonObject routes() {
        JsonObject routes = new JsonObject();
        JsonArray buildings = new JsonArray();
        for (JsonObject b : list("buildings")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("buildingRef", b.get("ref").getAsString());
            entry.addProperty("levels", joined(b.getAsJsonArray("floors"), "index"));
            buildings.add(entry);
        }
        routes.add("buildings", buildings);
        return routes;
    }

    private Reply beaconFile(String id) {
        for (JsonObject beacon : list("beacons")) {
            if (beacon.get("id").getAsString().equalsIgnoreCase(id)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", beacon.get("id").getAsString());
                item.addProperty("building", beacon.get("building").getAsString());
                item.addProperty("use", beacon.has("use") ? beacon.get("use").getAsString() : "positioning");
                JsonArray beacons = new JsonArray();
                beacons.add(item);
                JsonObject file = new JsonObject();
                file.add("beacons", beacons);
                return json(file);
            }
        }
        return status(404, "unknown beacon: " + id);
    }

    private Reply ndd(String buildingRef) {
        if (building(buildingRef) == null) {
            return status(404, "unknown building: " + buildingRef);
        }
        JsonArray beacons = new JsonArray();
        for (JsonObject beacon : list("beacons")) {
            if (beacon.get("building").getAsString().equals(buildingRef)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", beacon.get("id").getAsString());
                item.addProperty("lat", beacon.getAsJsonArray("lonlat").get(1).getAsDouble());
                item.addProperty("lon", beacon.getAsJsonArray("lonlat").get(0).getAsDouble());
                item.addProperty("floor", beacon.get("floor").getAsInt());
                item.addProperty("rssi1m", beacon.get("rssi1m").getAsInt());
                beacons.add(item);
            }
        }
        JsonObject ndd = new JsonObject();
        ndd.addProperty("building", buildingRef);
        ndd.add("beacons", beacons);
        return json(ndd);
    }

    /** A zip of {building}.sqlite: an EID per beacon of the building, valid from the day given (UTC). */
    private Reply eidFile(String buildingRef, String day) {
        if (building(buildingRef) == null) {
            return status(404, "unknown building: " + buildingRef);
        }
        long begins = LocalDate.parse(day.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        JsonArray beacons = new JsonArray();
        for (JsonObject beacon : list("beacons")) {
            if (beacon.get("building").getAsString().equals(buildingRef)) {
                String uid = beacon.get("id").getAsString();
                JsonObject item = new JsonObject();
                item.addProperty("id", "e:" + etag((uid + day).getBytes(StandardCharsets.UTF_8)));
                item.addProperty("uid", uid);
                item.addProperty("building", buildingRef);
                item.addProperty("begins", begins);
                beacons.add(item);
            }
        }
        JsonObject file = new JsonObject();
        file.add("beacons", beacons);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(buildingRef + ".sqlite"));
            zip.write(file.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    // -- telemetry, live, gateway --

    private JsonObject telemetryLists() {
        JsonObject known = new JsonObject();
        known.addProperty("enabled", true);
        known.addProperty("use_filter", true);
        JsonArray ids = new JsonArray();
        for (JsonObject beacon : list("beacons")) {
            ids.add(beacon.get("id").getAsString());
        }
        known.add("beacons", ids);
        JsonObject unknown = new JsonObject();
        unknown.addProperty("enabled", true);
        unknown.addProperty("use_filter", false);
        unknown.add("beacons", new JsonArray());
        JsonObject lists = new JsonObject();
        lists.add("kb", known);
        lists.add("ub", unknown);
        return lists;
    }

    private Reply capture(String body) {
        JsonElement events = JsonParser.parseString(body);
        int count = 0;
        for (JsonElement event : events.isJsonArray() ? events.getAsJsonArray() : singleton(events)) {
            captured.add(event.getAsJsonObject());
            count++;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("stored", count);
        return json(reply);
    }

    private static JsonArray singleton(JsonElement e) {
        JsonArray array = new JsonArray();
        array.add(e);
        return array;
    }

    private Reply login(String body) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        if (!request.has("id") || request.get("id").getAsString().isEmpty()) {
            return status(400, "id is required");
        }
        String id = request.get("id").getAsString();
        String session = UUID.randomUUID().toString();
        sessions.put(id, session);
        liveGroups.put(id, request.has("groups") ? request.getAsJsonArray("groups") : new JsonArray());
        JsonObject reply = new JsonObject();
        reply.addProperty("session", session);
        reply.add("timeConfig", seed.has("live") ? seed.getAsJsonObject("live").deepCopy() : new JsonObject());
        return json(reply);
    }

    private Reply logout(String body) {
        String id = JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
        sessions.remove(id);
        liveLocations.remove(id);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        return json(reply);
    }

    /** A request of a user whose X-Session-Id is not the current one gets the expired-session error. */
    private Reply expired(HttpExchange exchange, String id) {
        String session = exchange.getRequestHeaders().getFirst("X-Session-Id");
        if (id == null || session == null || !session.equals(sessions.get(id))) {
            JsonObject reply = new JsonObject();
            reply.addProperty("error", "Your session has expired. Please login.");
            return json(reply);
        }
        return null;
    }

    private Reply keepAlive(HttpExchange exchange, String body) {
        String id = JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
        Reply refused = expired(exchange, id);
        if (refused != null) {
            return refused;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        return json(reply);
    }

    private Reply postLocation(HttpExchange exchange, String body) {
        JsonObject location = JsonParser.parseString(body).getAsJsonObject();
        String id = location.has("id") ? location.get("id").getAsString() : null;
        Reply refused = expired(exchange, id);
        if (refused != null) {
            return refused;
        }
        liveLocations.put(id, location);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        return json(reply);
    }

    /** The logged-in users' last locations, of the groups asked (all without groups). */
    private JsonObject users(String groups) {
        List<String> wanted = csv(groups);
        List<JsonObject> features = new ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : liveLocations.entrySet()) {
            List<String> userGroups = strings(liveGroups.get(entry.getKey()));
            if (wanted == null || wanted.stream().anyMatch(userGroups::contains)) {
                features.add(entry.getValue());
            }
        }
        return collection(features);
    }

    private Reply gateway(String body) {
        JsonObject data = JsonParser.parseString(body).getAsJsonObject();
        gatewayData.add(data);
        JsonObject reply = new JsonObject();
        reply.add("id", data.get("id"));
        reply.addProperty("status", "received");
        return json(reply);
    }

    /** The offline bundle: each file with its type and URL in manifest.json, then the manifest. */
    private Reply offlineBundle(String base) {
        List<String[]> files = new ArrayList<>();
        files.add(new String[]{"meta", "buildings.json", "/meta/v2/buildings", collection(buildingFeatures()).toString()});
        files.add(new String[]{"meta", "pois.json", "/meta/v2/pois", collection(poiFeatures()).toString()});
        files.add(new String[]{"meta", "assets.json", "/meta/v2/assets", collection(assetFeatures()).toString()});
        files.add(new String[]{"route", "all_routes", "/routes/all_routes", routes().toString()});
        files.add(new String[]{"rssi_corrections", "rssi_corrections.json", "/mapdata/general/rssi_corrections.json", "{}"});
        for (JsonObject b : list("buildings")) {
            String ref = b.get("ref").getAsString();
            files.add(new String[]{"ndd", ref + ".ndd", "/ndd/" + ref + ".ndd", new String(ndd(ref).body, StandardCharsets.UTF_8)});
        }
        JsonArray manifest = new JsonArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] file : files) {
                byte[] content = file[3].getBytes(StandardCharsets.UTF_8);
                zip.putNextEntry(new ZipEntry(file[1]));
                zip.write(content);
                zip.closeEntry();
                JsonObject entry = new JsonObject();
                entry.addProperty("type", file[0]);
                entry.addProperty("file_name", file[1]);
                entry.addProperty("url", base + file[2]);
                entry.addProperty("etag", etag(content));
                entry.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
                manifest.add(entry);
            }
            JsonObject root = new JsonObject();
            root.add("files", manifest);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(root.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/octet-stream", bytes.toByteArray());
    }

    /** Runs the server until the process ends (the start command runs it in-process instead). */
    public static void main(String[] args) throws InterruptedException {
        MapServer server = start();
        System.out.println("indoor-map server stand-in on " + server.baseUrl());
        Thread.currentThread().join();
    }

}
